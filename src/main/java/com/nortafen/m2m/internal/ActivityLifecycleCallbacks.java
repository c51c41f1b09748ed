package com.nortafen.m2m.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: the resumed one is State's current activity (the one that launches
 * the interstitial), and the app moving between foreground and background drives
 * M2MServiceUtil.onForeground and onBackground.
 */
final class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedActivities = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0 && !State.getInstance().isInForeground()) {
            State.getInstance().setInForeground(true);
            M2MServiceUtil.onForeground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        State.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (State.getInstance().getCurrentActivity() == activity) {
            State.getInstance().setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // callbacks registered after an activity had started never saw it start
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0 && State.getInstance().isInForeground()) {
            State.getInstance().setInForeground(false);
            M2MServiceUtil.onBackground(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
