/*
 * Answers connectivity questions through the ConnectivityManager of a context stored in a static
 * field. Until that field is set, every check reports no network instead of failing.
 */
package com.prineRo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that holds no Context; the application hands its context over when it
 * starts.
 */
public final class NetworkUtils {
    @SuppressLint("StaticFieldLeak")
    static Context context;

    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        // With no context stored yet, this reports no network rather than throwing.
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing manager and a device with no active network give null, which isConnected
        // treats as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Connected through a network that does not charge by the byte, such as Wi-Fi.
     */
    public static boolean isNetworkUnmetered() {
        // A device with no context or no connection never counts as unmetered. Only after that
        // does the system say whether the active network is metered.
        if (context == null || !isConnected()) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !manager.isActiveNetworkMetered();
    }
}
