package com.nortafen.m2m;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

/**
 * The public API of the SDK. The app calls it by its short names (a, b, d, f, g); the SDK's own
 * classes use the plain names.
 */
public final class M2MBeaconMonitor {

    private M2MBeaconMonitor() {
    }

    /**
     * initApplication: keeps the application, the app's UUID (its key for the M2M server) and the
     * listener. Call it from Application.onCreate; nothing starts until g().
     */
    public static void a(Application application, String applicationUuid, M2MListener listener) {
        State.getInstance().setContext(application);
        State.getInstance().getListenerManager().setListener(listener);
        M2MSvcConfig config = M2MSvcConfig.load(application);
        config.setApplicationUuid(applicationUuid);
        config.save(application);
    }

    /**
     * The app calls it after a location grant (with null): a listener given here replaces the one
     * given at init; null keeps that one.
     */
    public static void a(M2MListenerInterface listener) {
        if (listener != null) {
            State.getInstance().getListenerManager().setListener(listener);
        }
    }

    /** setOptedInForPush: whether visits may show local notifications. */
    public static void a(boolean optedInForPush) {
        Context context = State.getInstance().getContext();
        M2MSvcConfig.load(context).setEnableLocalPushes(optedInForPush);
        M2MSvcConfig.load(context).save(context);
    }

    /** setNotificationDrawableId: the small icon of the SDK's notifications. */
    public static void a(int drawableId) {
        Context context = State.getInstance().getContext();
        M2MSvcConfig.load(context).setNotificationDrawableId(drawableId);
        M2MSvcConfig.load(context).save(context);
    }

    /** setNotificationChannelId: the channel of the SDK's notifications (Android O and later). */
    public static void b(String channelId) {
        Context context = State.getInstance().getContext();
        M2MSvcConfig.load(context).setNotificationChannelId(channelId);
        M2MSvcConfig.load(context).save(context);
    }

    /** hasLocationPermissions(context) */
    public static boolean a(Context context) {
        return hasLocationPermissions(context);
    }

    /** hasLocationPermission() */
    public static boolean a() {
        return hasLocationPermission();
    }

    /** startMonitoring: publisher init, then location updates and geofences. */
    public static void g() {
        Context context = State.getInstance().getContext();
        M2MServiceUtil.checkNotificationChannel(context);
        M2MServiceUtil.startMonitoring(context);
    }

    /** setPushToken: stores the push token and registers it with the server (/device/init). */
    public static void b(Activity activity, String pushToken) {
        State.getInstance().setPushToken(activity, pushToken);
    }

    /** handlePushMessage: true when the push was the SDK's own (and it has been handled). */
    public static boolean a(Intent intent) {
        return M2MServiceUtil.handlePushMessage(intent);
    }

    /** isEngagementReady() */
    public static boolean d() {
        return isEngagementReady();
    }

    /** showEngagement: shows the queued engagement over the current activity. */
    public static void f() {
        if (isEngagementReady()) {
            M2MWebViewActivity.launch(State.getInstance().getContext());
        }
    }

    public static String getVersion() {
        return Constants_BuildGenerated.VERSION;
    }

    /** True when an engagement (the payload of a queue_interstitial action) is waiting to be shown. */
    public static boolean isEngagementReady() {
        return State.getInstance().getDecisionData().getCompleteActionPayload() != null;
    }

    /** True once initApplication has run in this process. */
    public static boolean isInitialized() {
        Context context = State.getInstance().getContext();
        return context != null && M2MSvcConfig.load(context).getApplicationUuid() != null;
    }

    /** False while the server has stopped the SDK for this app. */
    public static boolean shouldRunM2M() {
        return isInitialized() && !M2MSvcConfig.load(State.getInstance().getContext()).isStopped();
    }

    public static boolean hasLocationPermission() {
        Context context = State.getInstance().getContext();
        return context != null && hasLocationPermissions(context);
    }

    /** Fine or coarse location. */
    public static boolean hasLocationPermissions(Context context) {
        return hasFineLocationAccess(context)
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationAccess(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
