/*
 * Static helpers that read colours, resource ids and the disabled alpha from a context's theme,
 * and wrap a context in a further theme. Each call resolves afresh and keeps no state.
 * getInactiveColor dims whatever colour the caller passes, such as one from resolveColor or
 * getTextColor.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute resolved to a colour resource, which is read
        // through getColor; otherwise the colour is the raw value held in data.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** The resource (a style, a drawable ...) the theme gives the attribute, or 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme laid over its own. */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The active colour dimmed by the theme's disabled alpha, for a control that is off. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Without the attribute the alpha is 0.5, so an opaque colour with alpha 255 becomes 255 ×
        // 0.5 = 127.5, rounded to 128.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
