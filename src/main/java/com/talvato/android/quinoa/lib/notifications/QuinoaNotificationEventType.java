package com.talvato.android.quinoa.lib.notifications;

/**
 * What happened to a survey notification; the action id is what the event upload sends.
 */
public enum QuinoaNotificationEventType {
    ACTION_SENT(1),
    ACTION_REFRESHED(2),
    ACTION_CLICKED(3),
    ACTION_CANCELLED(4),
    INVALID_NOTIFICATION(5),
    USER_OPTED_OUT(6),
    PERMISSION_DENIED(7);

    private final int actionId;

    QuinoaNotificationEventType(int actionId) {
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }
}
