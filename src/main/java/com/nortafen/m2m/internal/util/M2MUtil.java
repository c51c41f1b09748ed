package com.nortafen.m2m.internal.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class M2MUtil {
    Context context = null;

    public M2MUtil(Context c) {
        this.context = c;
    }

    /**
     * On API 26+ the answer comes from the configured channel's importance, where 0 means blocked.
     * With no config or channel id it is false, and the channel must already exist. Older versions
     * call areNotificationsEnabled reflectively and report false if it is absent.
     */
    public boolean isNotificationsEnabled() {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= 26) {
            M2MSvcConfig cfg = M2MSvcConfig.load(this.context);
            if (cfg != null) {
                String channelId = cfg.getNotificationChannelId();
                if (!TextUtils.isEmpty(channelId)) {
                    NotificationChannel channel = ((NotificationManager)this.context.getSystemService("notification")).getNotificationChannel(channelId);
                    enabled = channel.getImportance() != 0;
                }
            }
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
            try {
                Method sEnabled = notificationManager.getClass().getMethod("areNotificationsEnabled", new Class[0]);
                Object ret = sEnabled.invoke(notificationManager, new Object[0]);
                enabled = (Boolean)ret;
            }
            catch (NoSuchMethodException e) {
                return enabled;
            }
            catch (IllegalAccessException e) {
                // Reflection failures other than a missing method surface as unchecked exceptions.
                throw new RuntimeException(e);
            }
            catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return enabled;
    }

    /**
     * Never throws. A failure is returned as the Exception object itself, so callers must check
     * the result's type.
     */
    public Object isBeaconScanningEnabled() {
        try {
            return BeaconManager.a(this.context).b();
        } catch (Exception e) {
            return e;
        }
    }
}
