// Stand-in for the support library class android.support.v4.view.MenuItemCompat, only the two
// calls that start and stop the refresh indicator. The real one swaps in an indeterminate progress
// bar as the item's action view, which hides the button while the refresh runs. A MenuItem gives
// no Context to build such a view, and the framework has no public layout holding one, so here
// the in-progress state is shown by disabling the item: it greys out and cannot start a second
// refresh until a(item) enables it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** Starts the refresh indicator. */
    public static void b(MenuItem item) {
        item.setEnabled(false);
    }

    /** Stops the refresh indicator. */
    public static void a(MenuItem item) {
        item.setEnabled(true);
    }
}
