/*
 * Hides the ad layout it is given so the screen keeps no space for an ad, and ignores a null
 * layout; reset has nothing to undo.
 */
package com.prideno.a_zaman;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: there is no ad network here, so no ad shows. The screen's ad layout
 * is hidden so it takes no room.
 */
public final class AdHelper {
    private AdHelper() {}

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Called when a screen comes back; with no ad loaded there is nothing to refresh. */
    public static void reset() {}
}
