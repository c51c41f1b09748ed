/*
 * Lazily creates one shared settings object that reads a debug flag, a local search timeout and an
 * ad period from app resources on first use, then serves them from memory.
 */
package com.lornebex.couponsherpa.app;

import android.content.Context;
import android.content.res.Resources;

import com.lornebex.couponsherpa.R;

/**
 * A global holder for app specific settings. 
 *
 */
public class AppSettings {
    
    public static AppSettings instance;
    
    /**
     * Only the first call's context is used to load the values. Later calls return the same object
     * and ignore their argument.
     */
    public static AppSettings getInstance (Context context) {
        if (AppSettings.instance == null) {
            AppSettings.instance = new AppSettings (context);
        }
        
        return AppSettings.instance;
    }
    
    
    private boolean localDebug;
    
    private int localSearchTimeout;
    
    private long adPeriod;
    
    private AppSettings (Context context) {
        // Load the values at init.
        Resources resources = context.getResources ();
        
        this.localDebug = resources.getBoolean (R.bool.showLocalDebug);
        this.localSearchTimeout = resources.getInteger (R.integer.localSearchResultsTimeout);
        // The resource integer is widened to long for callers.
        this.adPeriod = resources.getInteger (R.integer.bigAdPeriod);
    }
    
    public long getAdPeriod () {
        return adPeriod;
    }
    
    /**
     * Changes only the in-memory flag, not the resource it was loaded from.
     */
    public void setLocalDebug (boolean localDebug) {
        this.localDebug = localDebug;
    }
    
    public int getLocalSearchTimeout () {
        return localSearchTimeout;
    }
    
    /**
     * Tells the application to show debug information about the local search method.
     */
    public boolean isLocalDebug () {
        return localDebug;
    }
}
