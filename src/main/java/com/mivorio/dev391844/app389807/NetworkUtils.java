/*
 * Connectivity and cache checks made through the application Context, so
 * MivorioApplication.onCreate must have run first.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    // Whether cached files can be checked (the cache folder is usable).
    public static boolean isCacheAvailable() {
        File dir = MivorioApplication.context.getCacheDir();
        // A null folder, or one the app cannot write to, counts as unavailable.
        return (dir != null) && dir.canWrite();
    }

    /**
     * Downloads are allowed whenever any network is connected, whatever its kind.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
