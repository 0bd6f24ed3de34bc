/*
 * Stand-in for the support library's MultiDex (the served AAR cannot go on Maven's class path).
 * The platforms this app runs on (API 21 and up) load secondary dex files themselves, so there is
 * nothing to install.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
