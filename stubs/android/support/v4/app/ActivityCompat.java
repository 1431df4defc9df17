// Stand-in for the support library class android.support.v4.app.ActivityCompat. Runtime
// permissions start at API 23; below it every permission in the manifest is granted at install,
// so checkSelfPermission never sends a caller here.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
