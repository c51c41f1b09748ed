package com.nortafen.m2m.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes (ConnectivityManager.CONNECTIVITY_ACTION); isConnected tells
 * whether there is a network now.
 */
public abstract class ConnectivityMonitor extends BroadcastReceiver {
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
