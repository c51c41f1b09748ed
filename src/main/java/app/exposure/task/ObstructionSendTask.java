/*
 * Sends the obstruction snapshot for hidden tracked views and publishes it to each registry view
 * whose id is in the copied set.
 */
package app.exposure.task;

import app.tracking.TrackedView;
import app.registry.ImpressionRegistry;

import java.util.HashSet;

import org.json.JSONObject;

public class ObstructionSendTask extends BaseTask {

  public ObstructionSendTask(TaskOwner owner, HashSet<String> viewIds, JSONObject json, double duration) {
    super(owner, viewIds, json, duration);
  }
  
  private void notifyObstructed(String transferData) {
    final ImpressionRegistry trackedViews = ImpressionRegistry.getInstance();
    
    if (trackedViews == null) {
      return;
    }
    
    for (TrackedView trackedView : trackedViews.getAllViews()) {
      if (this.viewIds.contains(trackedView.getId())) {
        trackedView.getPublisher().publishObstruction(transferData, duration);
      }
    }
  }

  /**
   * Unlike exposures, obstructions aren't compared with the last payload, so every task publishes.
   */
  protected String buildPayload(final Object... params) {
    return this.json.toString();
  }
  
  @Override
  protected void onResult(String result) {
    // Gets whatever buildPayload returned; there is no empty check here.
    this.notifyObstructed(result);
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
