// Stand-in for the support library class android.support.v4.view.MenuItemCompat, under the shrunk
// name g that most callers use. Same behaviour as MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Starts the refresh indicator. */
    public static void b(MenuItem item) {
        MenuItemCompat.b(item);
    }

    /** Stops the refresh indicator. */
    public static void a(MenuItem item) {
        MenuItemCompat.a(item);
    }
}
