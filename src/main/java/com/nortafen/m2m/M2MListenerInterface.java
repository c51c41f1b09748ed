package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * What the SDK tells the app; M2MListenerManager calls these on the main thread.
 */
public interface M2MListenerInterface {
    /** An engagement has been queued and preloaded; the app may show it with M2MBeaconMonitor.f(). */
    void engagementReceived();

    void engagementShowing();

    void engagementDismissed();

    void engagementNotAvailable();

    void onAvailableOpps(JSONObject opportunities);

    void onDetection(JSONObject info);

    void onM2mDecisionWithData(JSONObject data);

    void onStartM2MService();

    void onM2MServiceStopped();

    /** error is M2MError.toJson(): {"code": int, "message": string} */
    void onError(JSONObject error);
}
