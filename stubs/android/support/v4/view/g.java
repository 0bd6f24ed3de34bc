/*
 * Stand-in for the support library's MenuItemCompat under the obfuscated name the screens call
 * (android.support.v4.view.g; the served AAR cannot go on Maven's class path). b starts and a stops
 * a menu item's action view, handed on to the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Expands the item's action view (the refresh progress). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
