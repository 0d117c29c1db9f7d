package com.cyrevik.samir_albashiri;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar and hands
 * the toolbar colour to the subclass once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The text colour -1 lets the subclass derive one from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The subclass must set its layout here, before the toolbar is looked up in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the window's own action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * This runs after the subclass's onCreate, so the subclass has its views when the swatch
     * arrives.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if (isToolbarEnabled()) {
            // The colour comes from the theme's colorPrimary, and -1 leaves the text colour to the
            // subclass.
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The ads' hook, called once the screen has settled; subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    public static class ThemeHelper {

        /**
         * Whether the activity's theme is the named style, e.g. "material".
         */
        public boolean usesTheme(Activity activity, String themeName) {
            try {
                // Theme 0 means the activity declares no theme of its own, and that counts as not
                // using the named style.
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && themeName.equals(activity.getResources().getResourceEntryName(theme));
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
