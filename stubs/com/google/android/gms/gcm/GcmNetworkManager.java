/*
 * Stand-in for Google Play services' GCM task scheduling (Play services is a host program these
 * machines lack). It keeps the scheduled tasks of the app, by tag, and when a task is due starts
 * its GcmTaskService with ACTION_TASK_READY, the tag and the extras, as the platform would: a
 * one-off task at the start of its window, a periodic task once every period. Time is the main
 * looper's clock.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GcmNetworkManager {
    private static final Map<Context, GcmNetworkManager> INSTANCES = new WeakHashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Task> tasks = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        GcmNetworkManager manager = INSTANCES.get(app);
        if (manager == null) {
            manager = new GcmNetworkManager(app);
            INSTANCES.put(app, manager);
        }
        return manager;
    }

    /** A task whose tag is already scheduled replaces it only when it says setUpdateCurrent(true). */
    public synchronized void schedule(Task task) {
        Task current = tasks.get(task.tag);
        if (current != null) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacksAndMessages(current);
        }
        tasks.put(task.tag, task);
        runAfter(task, task.firstRunDelaySeconds());
    }

    private void runAfter(final Task task, long seconds) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                due(task);
            }
        }, task, SystemClock.uptimeMillis() + seconds * 1000);
    }

    private synchronized void due(Task task) {
        context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClass(context, task.service)
                .putExtra(GcmTaskService.EXTRA_TAG, task.tag)
                .putExtra(GcmTaskService.EXTRA_EXTRAS, task.extras));
        if (task.periodSeconds() > 0) {
            runAfter(task, task.periodSeconds());
        } else {
            tasks.remove(task.tag);
        }
    }
}
