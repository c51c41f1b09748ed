/*
 * Static helpers for short text and notifications. They trim summaries, strip a leading prefix,
 * post or cancel a status-bar notification that reopens the app's launcher activity, and keep a
 * bounded list of recent events. showNotification and cancelNotification share the notification
 * id, so cancelling with the id passed to showNotification removes that notification. logEvent
 * changes a shared list under its own lock and saves it after every change.
 */
package com.nortafen.m2m.internal.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import java.util.ArrayList;

public class UiUtil {

    /**
     * Raw resource id placed in the notification sound URI; it is read at notification time and
     * only when sound is enabled.
     */
    public static int soundResId;

    private UiUtil() {
    }

    /**
     * Text of 30 characters or fewer is returned as is. Longer text is cut to its first clause,
     * keeping the comma, period or exclamation mark that ends it; if that clause is itself longer
     * than 30, it is cut to 30 characters and then back to the last space. Null gives an empty
     * string. Example: 'Big sale today, everything half off now' becomes 'Big sale today,'.
     */
    public static String truncateSummary(String summary) {
        if (summary == null) {
            return "";
        }
        if (summary.length() <= 30) {
            return summary;
        }
        String[] summarySplit = summary.split("[,!.]");
        String toReturn;
        // Example: 'Limited time offer on all winter jackets' has no delimiter, so its first 30
        // characters end in 'wint'; the last space is at index 25, giving 'Limited time offer on
        // all'.
        if (summarySplit[0].length() > 30) {
            summarySplit[0] = summarySplit[0].substring(0, 30);
            int ln = summarySplit[0].lastIndexOf(" ");
            if (ln == -1) {
                return summarySplit[0];
            }
            toReturn = summarySplit[0].substring(0, ln);
        } else if (summary.length() > summarySplit[0].length()) {
            toReturn = summary.substring(0, summarySplit[0].length() + 1);
        } else {
            toReturn = summary;
        }
        return toReturn;
    }

    /**
     * Drops as many leading characters as the prefix has, without comparing them to it; a null
     * original, or a prefix longer than the original, gives an empty string.
     */
    public static String removePrefix(String original, String prefix) {
        String result = "";

        if (original != null) {
            if (prefix.length() <= original.length()) {
                result = original.substring(prefix.length(), original.length());
            }
        }
        return result;
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Builds an auto-cancelling notification whose tap opens the app's launcher activity with the
     * id, title and message as extras. It posts the notification under id, replacing any earlier
     * one with that id. Throws ClassNotFoundException when the launcher class cannot be loaded.
     */
    @SuppressLint("InlinedApi")
    public static void showNotification(Context context, int id, String title, String message, boolean disableSound) throws ClassNotFoundException {
        Context appContext = context.getApplicationContext();

        int iconResId = M2MSvcConfig.load(appContext).getNotificationDrawableId();

        M2MSvcConfig config = M2MSvcConfig.load(context);

        String packageName = appContext.getPackageName();
        String fullClassName = appContext.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();

        Class<?> myClass = Class.forName(fullClassName);
        Intent nintent = new Intent(appContext, myClass);

        nintent.setPackage(packageName);

        nintent.putExtra("id", id);
        nintent.putExtra("m2m_entry", true);
        nintent.putExtra("message", message);
        nintent.putExtra("title", title);

        M2MServiceUtil.signIntent(context, nintent);

        // Using id as the request code keeps pending intents for different ids apart, so each
        // notification carries its own extras.
        PendingIntent pintent = PendingIntent.getActivity(appContext, id, nintent, PendingIntent.FLAG_IMMUTABLE);

        String channelId = config.getNotificationChannelId();
        // Only logs a warning; posting continues below with a placeholder channel.
        if (channelId == null && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            Log.forcedLogger.error("WARN", "M2MBeaconMonitor.setNotificationChannelId() must be called when targeting Android O and greater, in order to receive notifications on Android O devices");
        }

        NotificationCompat.Builder builder;
        // Build.VERSION_CODES.O has 'NotificationChannel', which we would like to support if the app targets that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            String builderChannelId = channelId == null ? "m2m_channel_id_notset" : channelId;
            builder = new NotificationCompat.Builder(appContext, builderChannelId);
        } else {
            builder = new NotificationCompat.Builder(appContext);
        }

        builder.setContentTitle(title);
        builder.setContentIntent(pintent);

        builder.setSmallIcon(iconResId);
        builder.setContentText(message);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);

        builder.setStyle(style);

        // Lights are always on; the custom sound and vibration are added together, only when sound
        // is enabled.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (!disableSound) {
            builder.setSound(Uri.parse("android.resource://" + packageName + "/" + soundResId));
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.setDefaults(defaults);
        builder.setAutoCancel(true);

        M2MServiceUtil.sendDeviceLogEntry3(context, "log", "Notification Attempt:" + title);

        Notification note = builder.build();

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, note);
    }

    // Intentionally does nothing.
    public static void showToast(Context context, String message) {
    }

    /** The latest SDK events, kept as the "Status_" list of the misc preferences. */
    private static final ArrayList<String> events = new ArrayList<>();

    /**
     * Keeps the 20 most recent messages, dropping the oldest when a 21st arrives, and saves inside
     * the same lock so concurrent calls cannot save a half-updated list.
     */
    public static void logEvent(Context context, String message) {
        Log.debug("inmarket.M2M-Event", message);
        synchronized (events) {
            events.add(message);
            if (events.size() > 20) {
                events.remove(0);
            }
            IoUtil.saveStatusList(context, events);
        }
    }

}
