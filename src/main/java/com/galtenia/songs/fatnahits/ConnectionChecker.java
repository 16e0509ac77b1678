/*
 * Reports whether the device has a connected active network, using the application context stored
 * by init; before init is called it reports no connection.
 */
package com.galtenia.songs.fatnahits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection; {@link #init} gives it the application.
 */
public final class ConnectionChecker {
    private static Context context;

    static void init(Context context) {
        // Only the application context is stored, so this static field does not keep an activity
        // or service alive.
        ConnectionChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
