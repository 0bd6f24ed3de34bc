package com.prideno.a_zaman;

import android.content.Context;
import android.util.TypedValue;

/**
 * App-wide values the screens read from their context.
 */
public final class ContextUtils {
    private ContextUtils() {}

    /** The theme's accent colour, 0 when the theme has none. */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) ?
                value.data : 0;
    }

    /** The app's name, which a share names when there is no track to describe. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
