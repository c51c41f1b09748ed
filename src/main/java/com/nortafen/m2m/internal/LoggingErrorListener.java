package com.nortafen.m2m.internal;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.OkNetworkTask;

// Logs the error and forwards it to the listener manager.
final class LoggingErrorListener implements OkNetworkTask.ErrorListener {
  @Override
  public void onError(M2MError m2MError) {
    Log.forcedLogger.error("inmarket.M2M", "Error:"+m2MError.toJson().toString());
    State.getInstance().getListenerManager().onError(m2MError.toJson());
  }
}
