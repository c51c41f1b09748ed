/*
 * Sends the exposure snapshot only when it differs from the owner's last one, then tells each
 * registry view whose id is in the copied set. doInBackground builds the payload and onPostExecute
 * hands it to onResult.
 */
package app.exposure.task;

import android.text.TextUtils;

import app.tracking.TrackedView;
import app.registry.ImpressionRegistry;
import app.util.JsonUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class ExposureSendTask extends BaseTask {
  
  public ExposureSendTask(TaskOwner transfer, HashSet<String> viewIds,
      JSONObject json, double duration) {
    super(transfer, viewIds, json, duration);
  }

  private void notifyExposed(String transferData) {
    final ImpressionRegistry trackedViews = ImpressionRegistry.getInstance();
    
    if (trackedViews == null) {
      return;
    }
    
    for (TrackedView trackedView : trackedViews.getAllViews()) {
      if (this.viewIds.contains(trackedView.getId())) {
        trackedView.getPublisher().publishExposure(transferData, duration);
      }
    }
  }
  
  /**
   * A repeat returns null; otherwise the snapshot becomes the owner's last-sent JSON before its
   * string is returned.
   */
  protected String buildPayload(final Object... params) {
    // Skip sending when the JSON matches the last one sent.
    if (JsonUtils.isSame(this.json, owner.getJson())) {
      return null;
    }

    owner.setJson(this.json);
    return this.json.toString();
  }
  
  @Override
  protected void onResult(String result) {
    // A null or empty payload notifies nobody, but the base onResult still runs.
    if (!TextUtils.isEmpty(result)) {
      this.notifyExposed(result);
    }
    
    super.onResult(result);
  }
  
  @Override
  protected Object doInBackground(Object[] params) {
    return buildPayload(params);
  }
  
  @Override
  protected void onPostExecute(Object result) {
    onResult((String) result);
  }
}
