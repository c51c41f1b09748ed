package com.talvato.android.quinoa.lib.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * The user dismissed the survey notification: the event is recorded and the notification is not
 * shown again.
 */
public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        recordAnswer(context, intent, QuinoaNotificationEventType.ACTION_CANCELLED);
    }

    /**
     * Records the user's answer to the notification in the intent and drops that notification.
     */
    static void recordAnswer(Context context, Intent intent, QuinoaNotificationEventType eventType) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        String id = intent.getStringExtra(NotificationSender.EXTRA_NOTIFICATION_ID);
        QuinoaNotificationManager notificationManager = new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator());
        QuinoaNotification stored = notificationManager.loadNotification();
        if (stored != null && TextUtils.equals(stored.getId(), id)) {
            notificationManager.removeNotification();
        }
        new QuinoaNotificationEventsManager(quinoaContext).saveNotificationEvent(
                new QuinoaNotificationEvent(id, eventType.getActionId(), new TimeHelper().getCurrentTimeInMills()));
    }
}
