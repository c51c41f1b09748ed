package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Keeps the survey notification waiting to be shown, until the user clicks or dismisses it.
 */
public class QuinoaNotificationManager {

    private static final String PREFS_NAME = "quinoa_notifications";
    private static final String KEY_NOTIFICATION = "notification";

    private final SharedPreferences prefs;
    private final QuinoaNotificationValidator validator;
    private final Gson gson = new Gson();

    public QuinoaNotificationManager(QuinoaContext quinoaContext, QuinoaNotificationValidator validator) {
        prefs = quinoaContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.validator = validator;
    }

    /**
     * The stored notification, or null. One that is not valid to show is returned once more, so
     * the run can record it, and dropped.
     */
    public QuinoaNotification loadNotification() {
        QuinoaNotification quinoaNotification = gson.fromJson(prefs.getString(KEY_NOTIFICATION, null), QuinoaNotification.class);
        if (quinoaNotification != null && !validator.isValidToShow(quinoaNotification)) {
            removeNotification();
        }
        return quinoaNotification;
    }

    public void saveNotification(QuinoaNotification quinoaNotification) {
        prefs.edit().putString(KEY_NOTIFICATION, gson.toJson(quinoaNotification)).apply();
    }

    public void removeNotification() {
        prefs.edit().remove(KEY_NOTIFICATION).apply();
    }
}
