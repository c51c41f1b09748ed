package com.nortafen.m2m.internal.util;

import android.app.Activity;
import android.content.Context;

import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads. Network tasks and action handlers run off the main thread; an
 * action handler that is not ready (ActionHandler.isReady, e.g. a deeplink while the interstitial
 * shows) is deferred until the interstitial is dismissed or the app comes to the foreground.
 */
public final class ExecutorUtil {
    private static final ExecutorService pool = Executors.newCachedThreadPool(ExecutorUtil::daemon);
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(ExecutorUtil::daemon);
    /** the network tasks queued or running */
    private static final List<OkNetworkTask> tasks = new ArrayList<>();
    private static final List<ActionHandler> deferred = new ArrayList<>();

    private ExecutorUtil() {
    }

    private static Thread daemon(Runnable r) {
        Thread thread = new Thread(r, "m2m-sdk");
        thread.setDaemon(true);
        return thread;
    }

    public static void runInBackground(Runnable runnable) {
        pool.execute(runnable);
    }

    public static void execute(OkNetworkTask task) {
        schedule(task, 0);
    }

    /** Runs the runnable (a network task too) after the given seconds. */
    public static void schedule(Runnable runnable, int delaySeconds) {
        if (runnable instanceof OkNetworkTask) {
            synchronized (tasks) {
                tasks.add((OkNetworkTask) runnable);
            }
        }
        timer.schedule(() -> runInBackground(() -> {
            try {
                runnable.run();
            } finally {
                synchronized (tasks) {
                    tasks.remove(runnable);
                }
            }
        }), delaySeconds, TimeUnit.SECONDS);
    }

    /** Whether a network task of the class is queued or running. */
    public static boolean isTaskRunning(Class<? extends OkNetworkTask> taskClass) {
        synchronized (tasks) {
            for (OkNetworkTask task : tasks) {
                if (taskClass.isInstance(task)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the ready handlers and waits for them; the others are deferred. */
    public static void execute(ActionHandlerContext context, List<ActionHandler> handlers) throws InterruptedException {
        List<Callable<Void>> ready = new ArrayList<>();
        for (ActionHandler handler : handlers) {
            handler.withContext(context);
            if (handler.isReady(context)) {
                ready.add(handler);
            } else {
                synchronized (deferred) {
                    deferred.add(handler);
                }
            }
        }
        pool.invokeAll(ready);
    }

    /** Runs the deferred handlers, with the interstitial's activity, and waits for them. */
    public static void awaitDismissActions(Activity activity) throws InterruptedException {
        executeDeferredActions(activity);
    }

    public static void executeDeferredActions(Context context) throws InterruptedException {
        List<Callable<Void>> handlers;
        synchronized (deferred) {
            handlers = new ArrayList<>(deferred);
            deferred.clear();
        }
        for (Callable<Void> handler : handlers) {
            ((ActionHandler) handler).withContext(new ActionHandlerContext(context));
        }
        pool.invokeAll(handlers);
    }
}
