package com.talvato.android.quinoa.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The host app's context as the SDK uses it: system services, package data, broadcasts and
 * notification builders.
 */
public class QuinoaContext {

    private final Context context;

    public QuinoaContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
    }

    /**
     * The host app's package info, or null when the package manager does not know the package.
     */
    public PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public Object getSystemService(String name) {
        return context.getSystemService(name);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(context);
    }

    @SuppressWarnings("deprecation")
    public NotificationCompat.Builder createNotificationBuilder() {
        return new NotificationCompat.Builder(context);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
