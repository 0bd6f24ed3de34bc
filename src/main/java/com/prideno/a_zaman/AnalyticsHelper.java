/*
 * Keeps one static on/off flag shared by the whole process: enable sets it, disable clears it, and
 * isEnabled reads it back.
 */
package com.prideno.a_zaman;

import android.content.Context;

/**
 * Stand-in for the analytics service: an on/off flag, off until enabled; nothing is collected or
 * sent.
 */
public final class AnalyticsHelper {
    private static boolean enabled;

    private AnalyticsHelper() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }
}
