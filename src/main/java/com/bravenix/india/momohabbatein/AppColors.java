/*
 * Static helpers that read the theme's accent colour through ThemeAttrs and the application's
 * label from its ApplicationInfo.
 */
package com.bravenix.india.momohabbatein;

import android.content.Context;

/**
 * The app's colour and label.
 */
public final class AppColors {

    /**
     * Private, so the class is used only through its static methods.
     */
    private AppColors() {
    }

    /** The theme's accent colour, or -1 when it has none. */
    public static int getAccentColor(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's label. The colour is not used for plain text. */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
