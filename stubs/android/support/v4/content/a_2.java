// Stand-in for the support library class android.support.v4.content.ContextCompat, under the
// shrunk name a_2 that one caller uses.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
