/*
 * Holds what both send tasks share: ids to notify, the JSON snapshot and the value published as
 * duration.
 */
package app.exposure.task;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class BaseTask extends Task {

  protected final HashSet<String> viewIds;
  protected final JSONObject json;
  protected final double duration;
  
  public BaseTask(TaskOwner owner, HashSet<String> viewIds, JSONObject json, double duration) {
    super(owner);
    // Copied because ExposureTracker clears its set right after submitting.
    this.viewIds = new HashSet<String>(viewIds);
    this.json = json;
    this.duration = duration;
  }
}
