package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;

/**
 * How a survey notification alerts the user (NOTIFICATION setting "alertTypeStr"); an unknown or
 * empty name alerts in every way.
 */
public enum NotificationAlertType {
    SILENT(0),
    SOUND(Notification.DEFAULT_SOUND),
    VIBRATE(Notification.DEFAULT_VIBRATE),
    LIGHTS(Notification.DEFAULT_LIGHTS),
    ALL(Notification.DEFAULT_ALL);

    private final int defaults;

    NotificationAlertType(int defaults) {
        this.defaults = defaults;
    }

    public int getDefaults() {
        return defaults;
    }

    public static NotificationAlertType fromName(String name) {
        for (NotificationAlertType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ALL;
    }
}
