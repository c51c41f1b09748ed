package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.QuinoaContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the notification events until they are uploaded, each under its tag.
 */
public class QuinoaNotificationEventsManager {

    private static final String PREFS_NAME = "quinoa_notification_events";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public QuinoaNotificationEventsManager(QuinoaContext quinoaContext) {
        prefs = quinoaContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveNotificationEvent(QuinoaNotificationEvent event) {
        prefs.edit().putString(event.getTag(), gson.toJson(event)).apply();
    }

    public List<QuinoaNotificationEvent> getNotificationEvents() {
        List<QuinoaNotificationEvent> events = new ArrayList<>();
        for (Object json : prefs.getAll().values()) {
            events.add(gson.fromJson((String) json, QuinoaNotificationEvent.class));
        }
        return events;
    }

    /**
     * Removes the given events only; events saved since they were read stay.
     */
    public void removeNotificationEvents(List<QuinoaNotificationEvent> events) {
        SharedPreferences.Editor editor = prefs.edit();
        for (QuinoaNotificationEvent event : events) {
            editor.remove(event.getTag());
        }
        editor.apply();
    }
}
