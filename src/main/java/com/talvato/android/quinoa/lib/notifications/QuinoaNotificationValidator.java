package com.talvato.android.quinoa.lib.notifications;

import android.text.TextUtils;

/**
 * A notification can be shown when it has an id, a title, a text and a survey URL.
 */
public class QuinoaNotificationValidator {

    public boolean isValidToShow(QuinoaNotification quinoaNotification) {
        return quinoaNotification != null
                && !TextUtils.isEmpty(quinoaNotification.getId())
                && !TextUtils.isEmpty(quinoaNotification.getTitle())
                && !TextUtils.isEmpty(quinoaNotification.getText())
                && !TextUtils.isEmpty(quinoaNotification.getUrl());
    }
}
