package com.nortavel.songs.bryou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, from the ConnectivityManager of the application
 * context that the app hands it with {@link #init(Context)} when it starts (the activity and the
 * cache services do). That context is also where AudioCacheMap finds its directory.
 */
public final class ConnectivityChecker {

    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    /**
     * Keeps the application context of the given context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the application context given to init, or null before it was called.
     */
    static Context getContext() {
        return appContext;
    }

    /**
     * True when there is an active network that is available (it may still be connecting).
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
