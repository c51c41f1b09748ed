/*
 * Base for GET requests: it leaves the OkHttp builder as is, and OkHttp builders default to GET.
 */
package com.nortafen.m2m.internal.network;

import okhttp3.Request;

public abstract class GetNetworkTask extends OkNetworkTask {
  public GetNetworkTask() {
    super();
  }

  @Override
  public Request.Builder configureRequest(Request.Builder builder) {
    return builder;
  }
}
