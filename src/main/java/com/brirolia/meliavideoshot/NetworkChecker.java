package com.brirolia.meliavideoshot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network rules of the audio cache, read from the active network of the application.
 */
public class NetworkChecker {

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * Downloaded files are kept and used while any network is connected, cellular ones included.
     */
    public static boolean isCachingAllowed() {
        return isNetworkConnected();
    }

    /**
     * Queued tracks download by themselves only on an unmetered network, such as Wi-Fi, so they
     * use no mobile data.
     */
    public static boolean isAutoDownloadAllowed() {
        return isNetworkConnected() && !getManager().isActiveNetworkMetered();
    }
}
