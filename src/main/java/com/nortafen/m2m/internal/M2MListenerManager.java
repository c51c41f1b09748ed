package com.nortafen.m2m.internal;

import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.M2MListenerInterface;

import org.json.JSONObject;

/**
 * Hands the SDK's events to the app's listener, on the main thread. With no listener they are
 * dropped.
 */
public class M2MListenerManager {
    private interface Event {
        void tell(M2MListenerInterface listener);
    }

    private volatile M2MListenerInterface listener;

    public void setListener(M2MListenerInterface listener) {
        this.listener = listener;
    }

    private void post(final Event event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            M2MListenerInterface l = listener;
            if (l != null) {
                event.tell(l);
            }
        });
    }

    public void engagementReceived() {
        post(M2MListenerInterface::engagementReceived);
    }

    public void engagementShowing() {
        post(M2MListenerInterface::engagementShowing);
    }

    public void engagementDismissed() {
        post(M2MListenerInterface::engagementDismissed);
    }

    public void engagementNotAvailable() {
        post(M2MListenerInterface::engagementNotAvailable);
    }

    public void onAvailableOpps(JSONObject opportunities) {
        post(l -> l.onAvailableOpps(opportunities));
    }

    public void onDetection(JSONObject info) {
        post(l -> l.onDetection(info));
    }

    public void onM2mDecisionWithData(JSONObject data) {
        post(l -> l.onM2mDecisionWithData(data));
    }

    public void onStartM2MService() {
        post(M2MListenerInterface::onStartM2MService);
    }

    public void onM2MServiceStopped() {
        post(M2MListenerInterface::onM2MServiceStopped);
    }

    public void onError(JSONObject error) {
        post(l -> l.onError(error));
    }
}
