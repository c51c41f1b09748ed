/*
 * Stand-in for Google Play services (a host program this machine lacks): the client of the older
 * location API (LocationServices.FusedLocationApi). Connecting succeeds at once (the stand-in
 * services run in this process) and is reported on the main thread; disconnecting stops the
 * location updates requested through this client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    /** removes what was registered through this client */
    private final List<Runnable> onDisconnect = new ArrayList<>();

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void whenDisconnected(Runnable removal) {
        onDisconnect.add(removal);
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (Runnable removal : onDisconnect) {
            removal.run();
        }
        onDisconnect.clear();
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Every API of the stand-in is in this process, so there is nothing to add. */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Connecting cannot fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
