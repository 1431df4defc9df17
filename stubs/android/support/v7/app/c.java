// Stand-in for the support library class android.support.v7.app.AlertDialog, under the shrunk
// name c; its Builder is c.a, the same as AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class c {

    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }
    }
}
