package com.brirolia.meliavideoshot;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionInfo {
    /**
     * The version name from the package manager, or "" when the package is unknown.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
