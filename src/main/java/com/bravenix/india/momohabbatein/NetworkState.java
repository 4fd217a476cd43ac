/*
 * Keeps a static flag that update() sets from the active network. init() computes it at once and
 * registers one receiver on the application context, which recomputes the flag on every
 * connectivity broadcast.
 */
package com.bravenix.india.momohabbatein;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, kept up to date from the system's connectivity broadcasts once
 * init has run.
 */
public final class NetworkState {

    /**
     * Volatile because the receiver writes it on the main thread while callers may read it from
     * any thread.
     */
    private static volatile boolean connected;
    // The application context whose receiver keeps the state up to date
    private static Context registeredContext;

    private NetworkState() {
    }

    public static boolean isConnected() {
        return connected;
    }

    // No setting limits downloads to some kinds of network, so they are always allowed.
    public static boolean isDownloadAllowed() {
        return true;
    }

    public static synchronized void init(Context context) {
        final Context appContext = context.getApplicationContext();
        update(appContext);
        // Every caller's context leads to the same application context, so repeated init() calls
        // register only one receiver; the synchronized method keeps two threads from both
        // registering.
        if (registeredContext != appContext) {
            registeredContext = appContext;
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    update(context);
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    static void update(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // A missing connectivity service and a missing active network both count as not connected.
        connected = (info != null && info.isConnected());
    }
}
