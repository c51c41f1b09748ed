/*
 * Same request as LocationNotifyNetTask but sent to the notify-exit endpoint.
 */
package com.nortafen.m2m.internal.network;

public class LocationNotifyExitNetTask extends LocationNotifyNetTask {
  @Override
  public String getEndpoint() {
    return "/location/notify-exit";
  }
}
