// Stand-in for the ad service the app shows its content ads through: it shows no ad.
package com.cyrevik.samir_albashiri;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /**
     * With no ad to show, the ad layout stays empty and gone.
     */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
