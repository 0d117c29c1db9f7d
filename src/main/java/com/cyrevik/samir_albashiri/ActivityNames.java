/*
 * Looks up the label the manifest gives to the activity listed at an index of the
 * activity_000_classes string array, and returns an empty string for an out-of-range index or an
 * unregistered class.
 */
package com.cyrevik.samir_albashiri;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the activity at that index of activity_000_classes, "" when there is none.
     */
    static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Each array entry is a class name relative to the application package name, so the
            // entry is appended after a dot to make the full component name.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
