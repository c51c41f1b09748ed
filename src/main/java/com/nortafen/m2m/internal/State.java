/*
 * Keeps process-wide SDK state in one lazily created singleton. Flags and counters (running,
 * foreground, session and failure counts, last beacon and detection times, beacon sleep state)
 * live in memory, while BLE flags, the push token, the device uuid and keywords are persisted in
 * the "m2m_state" and "m2m_keywords" SharedPreferences files. Most methods that take a Context
 * first store its application context through setContext and then use it. getDeviceUuid,
 * getDeviceUuidSource, saveDeviceUuid and isAppForeground instead rely on the context stored
 * earlier, so one of the context-taking methods must have run before them. Every pref write uses
 * commit and blocks until the value is persisted.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class State {

    /**
     * Held in beaconSleepState, which starts as REGULAR_BEACON_SLEEP and changes only through
     * setBeaconSleepState.
     */
    public enum BEACON_SLEEP_STATE {
        REGULAR_BEACON_SLEEP,
        INSIDE_GEOFENCE_RESET_BEACON_SLEEP,
        BEACON_SLEEP_DECAY
    }

    /**
     * Created on first use by the synchronized getInstance and never replaced afterwards.
     */
    private static State instance;
    private static final String TAG = State.class.getCanonicalName();

    /**
     * Pass seconds here: isInitIntervalExpired compares this value against
     * currentTimeMillis()/1000. commit() writes synchronously.
     */
    public static void saveInitTimestamp(Context ctx,  long timestamp){
        // Same file and key that isInitIntervalExpired reads back.
        SharedPreferences ssp = ctx.getSharedPreferences("m2m_state", ctx.MODE_PRIVATE);
        SharedPreferences.Editor e = ssp.edit();
        e.putLong("initTimestamp", timestamp);
        e.commit();
    }

    /**
     * Returns true when no timestamp was ever saved. Otherwise it returns true only when the saved
     * time plus the configured interval is strictly before the current time in seconds. For
     * example, with a saved value of 1000 and an interval of 3600, the result is false at 4600 and
     * true from 4601 on.
     */
    public static boolean isInitIntervalExpired(Context ctx) {
        Log.verbose(TAG, "entering State::isInitIntervalExpired()");
        SharedPreferences ssp = ctx.getSharedPreferences("m2m_state", ctx.MODE_PRIVATE);
       if (!ssp.contains("initTimestamp"))
            return true;
        M2MSvcConfig config = M2MSvcConfig.load(ctx);
        // Treated as seconds, because it is added to a seconds timestamp and compared with the
        // seconds clock.
        long clientInterval = config.getInitInterval();
        long timeNow = (System.currentTimeMillis() / 1000L);
        long sharedTime = ssp.getLong("initTimestamp", 0L);
        return ((sharedTime + clientInterval) < timeNow);
    }

    /**
     * Copies every entry of the JSON object stored under "keywords" into a new map. A missing pref
     * gives an empty map, and any exception returns null rather than a partial map, so callers
     * must handle null.
     */
    private Map<String, String> loadKeywords()
    {
        Map<String, String> retval = null;

        try
        {
            retval = new HashMap<String, String>();
            // read the saved keywords from the keyword shared prefs
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("m2m_keywords", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                // The default of an empty JSON object makes a never-saved keyword set parse to an
                // empty map.
                String saved_keywords = prefs.getString("keywords", (new JSONObject()).toString());
                JSONObject obj = new JSONObject(saved_keywords);
                Iterator<?> keys = obj.keys();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();
                    retval.put(key, obj.getString(key));

                }
            }
        } catch (Exception e) {
            // NPE will most likely happen if user has yet to call a function from M2MBeaconMonitor
            Log.warn(TAG,"Context in State was null, most likely M2MBeaconMonitor methods"+
            " have yet to be called.");
            return null;
        }
        return retval;
    }

    private void resetFailureCount() {
        failureCount = 0;
    }

    /**
     * Synchronized so that concurrent first callers all get the same instance.
     */
    public static synchronized State getInstance() {
        if (State.instance == null) {
            State.instance = new State();
        }
        return State.instance;
    }


    /**
     * Stores the caller's application context, then reads "bleLastObtained", which is 2 when it
     * was never set.
     */
    public int getBleLastObtained(Context context2)
    {
        int retval = 2;
        setContext(context2.getApplicationContext());
        SharedPreferences ssp = context.getSharedPreferences("m2m_state", context.MODE_PRIVATE);
        retval = ssp.getInt("bleLastObtained", 2);
        return retval;
    }

    /**
     * currentActivity starts as a weak reference to null, so getCurrentActivity returns null
     * before any activity is set. sessionCount starts at 1, matching resetSessionCount.
     */
    private State() {
        this.running = true;
        this.lastMessage = null;
        this.lastDeepLink = null;
        this.lastUrl = null;
        this.inForeground = false;
        this.currentActivity = new WeakReference<Activity>(null);
        this.sessionCount = 1;
        this.listenerManager = new M2MListenerManager();
        this.failureCount = 0;
        this.wakeEnabled = true;
        this.debugMode = false;
        this.beaconSleepState = BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP;
    }

    public void resetSessionCount() {
        this.sessionCount = 1;
    }

    /**
     * Built on first request by getDecisionData and then reused.
     */
    private DecisionData decisionData;

    private boolean running;

    private String lastMessage;

    private String lastDeepLink;

    private String lastUrl;

    private boolean inForeground;

    /**
     * A weak reference, so storing the activity here does not keep it from being garbage
     * collected.
     */
    private WeakReference<Activity> currentActivity;

    private M2MListenerManager listenerManager;

    /**
     * Kept in the range 0 to 3 by recordFailure.
     */
    private int failureCount;

    private long lastDetection;
    private long lastBeacon;

    private int sessionCount;

    private boolean wakeEnabled;

    private boolean debugMode;

    /**
     * Always an application context, because setContext converts whatever it is given.
     */
    private Context context;

    private BEACON_SLEEP_STATE beaconSleepState;

    public void setLastDetection(long lastDetection) {
        this.lastDetection = lastDetection;
    }

    /**
     * Passing null clears the stored activity.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = new WeakReference<Activity>(currentActivity);
    }

    public void setBleLastObtained(Context context2, int ble)
    {
        setContext(context2.getApplicationContext());
        SharedPreferences ssp = context.getSharedPreferences("m2m_state", context.MODE_PRIVATE);
        ssp.edit().putInt("bleLastObtained", ble).commit();
    }

    /**
     * Persists the token, then queues a DeviceInitNetTask carrying it on ExecutorUtil, so each
     * call triggers a network task.
     */
    public void setPushToken(Context context2, String token)
    {
        // This local shadows the field, but setContext has already set the field to the same
        // application context.
        Context context = setContext(context2.getApplicationContext());
        if (null != context) {
            SharedPreferences ssp = context.getSharedPreferences("m2m_state", context.MODE_PRIVATE);
            ssp.edit().putString("push_token", token).commit();
            M2MSvcConfig.load(context);
            DeviceInitNetTask devinitTask = new DeviceInitNetTask();
            devinitTask.pushToken = token;
            ExecutorUtil.execute(devinitTask);
        }
    }
    
    /**
     * Read back by isBleObtainable, which treats a missing value as true.
     */
    public void setBleObtainable(Context context2, boolean obtainable)
    {
        setContext(context2.getApplicationContext());
        SharedPreferences ssp = context.getSharedPreferences("m2m_state", context.MODE_PRIVATE);
        ssp.edit().putBoolean("bleObtainable", obtainable).commit();
    }
    public void setBeaconSleepState (BEACON_SLEEP_STATE state) {
        this.beaconSleepState = state;
    }

    public void handleInitReason(M2mConstants.initReason reason) {
    }

    /**
     * Ignores which object it is called on and writes through the singleton's stored context, so a
     * context must already be stored. Both values are written in one commit and so persist
     * together.
     */
    public void saveDeviceUuid(String source, String jskuuid) {
        State state = State.getInstance();
        Context ctx = state.getContext();
        SharedPreferences ssp = ctx.getSharedPreferences("m2m_state", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = ssp.edit();
        editor.putString("device_uuid", jskuuid);
        editor.putString("device_uuid_source", source);
        editor.commit();
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public BEACON_SLEEP_STATE getBeaconSleepState() { return beaconSleepState; }

    public void setLastBeacon(long lastBeacon) { this.lastBeacon = lastBeacon; }

    public void setWakeEnabled(boolean enabled) {
        this.wakeEnabled = enabled;
    }

    /**
     * Simply the negation of isAppForeground, so it has the same need for a stored context.
     */
    public boolean isAppInBackground(Context ctx) {
        return !isAppForeground(ctx);
    }

    public Context getContext() { return context; }

    /**
     * Returns true when "bleObtainable" was never written.
     */
    public boolean isBleObtainable(Context context2)
    {
        boolean retval = true;
        setContext(context2.getApplicationContext());
        SharedPreferences ssp = context.getSharedPreferences("m2m_state", context.MODE_PRIVATE);
        retval = ssp.getBoolean("bleObtainable", true);
        return retval;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity.get();
    }

    /**
     * Returns true only if a running process named like the stored context's package has
     * IMPORTANCE_FOREGROUND. A null process list gives false. The package name comes from the
     * stored context, not from ctx.
     */
    public synchronized boolean isAppForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(
		        Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am
		        .getRunningAppProcesses();
		if (processes == null) {
		    return false;
		}
		String packageName = this.context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
		    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
		            && process.processName.equals(packageName)) {
		        return true;
		    }
		}
		return false;
    }

    /**
     * Converting to the application context avoids holding on to an Activity or Service. The
     * stored context is returned so callers can use it directly.
     */
    public Context setContext(Context context) {
        this.context = context.getApplicationContext();
        return this.context;
    }

    /**
     * Synchronized so that DecisionData.create runs only once; the result is cached on the
     * singleton.
     */
    public synchronized DecisionData getDecisionData() {
        if (State.instance.decisionData == null) {
            State.instance.decisionData = DecisionData.create(this);
        }
        return State.instance.decisionData;
    }

    /**
     * Returns null when no context has been stored yet or when no uuid was saved.
     */
    public String getDeviceUuid() {
        State state = State.getInstance();
        Context ctx = state.getContext();
        if (ctx != null) {
            SharedPreferences ssp = ctx.getSharedPreferences("m2m_state", ctx.MODE_PRIVATE);
            return ssp.getString("device_uuid", null);
        }
        return null;
    }

    public String getDeviceUuidSource() {
        State state = State.getInstance();
        Context ctx = state.getContext();
        if (ctx != null) {
            SharedPreferences ssp = ctx.getSharedPreferences("m2m_state", ctx.MODE_PRIVATE);
            return ssp.getString("device_uuid_source", null);
        }
        return null;
    }

    public boolean isInForeground() {
        return this.inForeground;
    }

    public M2MListenerManager getListenerManager() {
        return this.listenerManager;
    }

    /**
     * The cast holds because loadKeywords builds a HashMap; the result is null when loading
     * failed.
     */
    public HashMap<String, String> getKeywords() {
        return (HashMap<String, String>)loadKeywords();
    }

    public synchronized String getLastUrl() {
        return this.lastUrl;
    }

    public synchronized String getLastMessage() {
        return this.lastMessage;
    }

    public synchronized String getLastDeepLink() {
        return this.lastDeepLink;
    }

    public long getLastDetection() {
        return this.lastDetection;
    }

    public long getLastBeacon() {
        return this.lastBeacon;
    }

    public int getFailureCount() {
        return this.failureCount;
    }

    public int getSessionCount() {
        return this.sessionCount;
    }

    public void incrementSessionCount() {
        this.sessionCount++;
    }

    /**
     * The count goes 1, 2, 3; the fourth call reaches 4 and is reset at once to 0, so callers only
     * ever see 0 to 3.
     */
    public void recordFailure() {
        this.failureCount++;
        if (this.failureCount > 3) {
            resetFailureCount();
        }
    }

    public synchronized boolean isRunning() {
        return this.running;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public boolean isWakeEnabled() {
        return this.wakeEnabled;
    }
}
