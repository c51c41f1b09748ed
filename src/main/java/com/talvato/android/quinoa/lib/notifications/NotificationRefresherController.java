package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

/**
 * Counts the refreshes of the notification last sent, up to the NOTIFICATION setting
 * "maxRefreshes" (3 when unset).
 */
public class NotificationRefresherController {

    private static final String PREFS_NAME = "quinoa_refresher";
    private static final String KEY_CURRENT_REFRESHES = "current_refreshes";

    private final SharedPreferences prefs;
    private final ConfigProvider configProvider;

    public NotificationRefresherController(QuinoaContext quinoaContext, ConfigProvider configProvider) {
        prefs = quinoaContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.configProvider = configProvider;
    }

    public boolean exhaustedRefreshes() {
        int maxRefreshes = configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "maxRefreshes", Integer.valueOf(3));
        return prefs.getInt(KEY_CURRENT_REFRESHES, 0) >= maxRefreshes;
    }

    public void incrementCurrentRefreshes() {
        prefs.edit().putInt(KEY_CURRENT_REFRESHES, prefs.getInt(KEY_CURRENT_REFRESHES, 0) + 1).apply();
    }

    public void restartRefreshCounter() {
        prefs.edit().putInt(KEY_CURRENT_REFRESHES, 0).apply();
    }
}
