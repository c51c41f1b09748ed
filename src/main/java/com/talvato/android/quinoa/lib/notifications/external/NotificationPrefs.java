package com.talvato.android.quinoa.lib.notifications.external;

/**
 * The host app's choices for survey notifications: the channel to post them on.
 */
public class NotificationPrefs {

    public static final NotificationPrefs INVALID_NOTIFICATION_PREFS = new NotificationPrefs(null);

    private final String channelId;

    public NotificationPrefs(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
