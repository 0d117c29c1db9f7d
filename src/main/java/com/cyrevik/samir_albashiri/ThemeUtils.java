package com.cyrevik.samir_albashiri;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points to, 0 when it is not set.
     */
    static int getThemeAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. resourceId is 0 when
        // that value is a literal, such as an inline colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeWrapper(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // Gives 0, transparent black, when the theme does not set the attribute.
        int color = array.getColor(0, 0);
        // The array must not be used after recycling.
        array.recycle();
        return color;
    }

    /**
     * The theme's primary text colour, which the theme makes readable on its toolbar.
     */
    static int getContrastColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour half faded toward the theme's background, used for inactive indicators.
     */
    static int getBlendedColor(Context context, int color) {
        // A ratio of 0.5 takes equal parts. Black over a white background gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(color, getThemeColor(context, android.R.attr.colorBackground), 0.5f);
    }
}
