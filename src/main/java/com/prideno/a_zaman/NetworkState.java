/*
 * Static checks that take no Context argument, because they use the application's static context
 * and the cache map's directory.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Answers for the cache from the framework, through the application context: whether a network
 * is up, and whether the cache directory can be used.
 */
public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // False when the manager is missing, there is no active network, or the active network is
        // not connected.
        return info != null && info.isConnected();
    }

    public static boolean isStorageReady() {
        File dir = new File(AudioCacheMap.getDirectory());
        // Creates the cache directory when it is missing; false when it cannot be made.
        return dir.isDirectory() || dir.mkdirs();
    }
}
