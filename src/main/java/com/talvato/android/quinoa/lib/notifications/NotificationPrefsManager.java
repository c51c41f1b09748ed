package com.talvato.android.quinoa.lib.notifications;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;

/**
 * Reads the host app's notification prefs from its manifest: the meta-data
 * "com.talvato.android.quinoa.notification_channel_id" names the app's channel for survey
 * notifications. Without it the prefs are INVALID_NOTIFICATION_PREFS.
 */
public class NotificationPrefsManager {

    static final String CHANNEL_ID_META_DATA = "com.talvato.android.quinoa.notification_channel_id";

    private final QuinoaContext quinoaContext;

    public NotificationPrefsManager(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    public NotificationPrefs getNotificationPrefs() {
        try {
            ApplicationInfo info = quinoaContext.getContext().getPackageManager().getApplicationInfo(
                    quinoaContext.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.getString(CHANNEL_ID_META_DATA) != null) {
                return new NotificationPrefs(metaData.getString(CHANNEL_ID_META_DATA));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no prefs
        }
        return NotificationPrefs.INVALID_NOTIFICATION_PREFS;
    }
}
