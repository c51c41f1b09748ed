/*
 * Broadcast receiver that reloads the service config and asks M2MServiceUtil to update the service
 * state, but only when an application uuid is configured. When the SDK is not initialized, it
 * first lets the uninitialized handling decide whether to stop.
 */
package com.nortafen.m2m.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

public class UpgradeReceiver extends BroadcastReceiver {
	private static final String TAG = "inmarket." + UpgradeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context ctx, Intent it) {
        if (!M2MBeaconMonitor.isInitialized()) {
            // A true result means the uninitialized path has consumed this broadcast.
            if (M2MServiceUtil.handleUninitialized(ctx, UpgradeReceiver.class, "onReceive")) {
                // already handled while uninitialized, so exit.
                return;
            }
        }

	    Log.verbose(TAG, "received intent " + it);
	    M2MSvcConfig config = M2MSvcConfig.load(ctx);
	    String aci = config.getApplicationUuid();
	    // Without an application uuid nothing is restarted.
	    if (aci != null)
	    {
	    	android.util.Log.d("UPGRADERECEIVER", "onReceive() - Trying to restart M2M");
	    	M2MServiceUtil.updateServiceState(ctx);
	    }
	}
}
