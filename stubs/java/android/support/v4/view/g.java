// Stand-in for support-v4's shrunk name of MenuItemCompat; hands on to the real
// android.support.v4.view.MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** collapseActionView: hides the item's action view (the refresh spinner). */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** expandActionView: shows the item's action view (the refresh spinner). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
