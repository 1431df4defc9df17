// Stand-in for the support library class android.support.v7.app.AlertDialog: only its Builder,
// with the shrunk member names the callers use, wrapping android.app.AlertDialog.Builder. The
// buttons' labels were lost from the calls, so the framework's OK and Cancel are used.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** The setter behind this no-argument call is unknown; it keeps the dialog cancelable. */
        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        /** setView */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton with the label OK */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton with the label Cancel */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** create */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
