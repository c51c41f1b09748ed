package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * An M2MListenerInterface that ignores every event; the app overrides the ones it needs.
 */
public abstract class M2MListener implements M2MListenerInterface {
    @Override
    public void engagementReceived() {
    }

    @Override
    public void engagementShowing() {
    }

    @Override
    public void engagementDismissed() {
    }

    @Override
    public void engagementNotAvailable() {
    }

    @Override
    public void onAvailableOpps(JSONObject opportunities) {
    }

    @Override
    public void onDetection(JSONObject info) {
    }

    @Override
    public void onM2mDecisionWithData(JSONObject data) {
    }

    @Override
    public void onStartM2MService() {
    }

    @Override
    public void onM2MServiceStopped() {
    }

    @Override
    public void onError(JSONObject error) {
    }
}
