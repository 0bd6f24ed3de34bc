/*
 * Stand-in for the support library's MenuItemCompat (the served AAR cannot go on Maven's class
 * path): a menu item's action view is expanded and collapsed by the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    /** Expands the item's action view (the refresh progress). */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
