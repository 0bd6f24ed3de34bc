/*
 * Looks up two app-wide values: the theme's accent attribute, through ThemeUtils, and the
 * application label, through the package manager.
 */
package com.prideno.a_zaman;

import android.content.Context;

/**
 * App-wide values the screens read from their context.
 */
public final class ContextUtils {
    private ContextUtils() {}

    /** The theme's accent colour, 0 when the theme has none. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
    }

    /** The app's name, which a share names when there is no track to describe. */
    public static String getAppName(Context context, int accentColor) {
        // loadLabel falls back to the package name when the application has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
