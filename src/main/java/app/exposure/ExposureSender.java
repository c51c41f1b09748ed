/*
 * Queues exposure, obstruction and flush tasks on a TaskExecutor, passing itself to each task as
 * owner. The owner keeps the last exposure JSON sent, which ExposureSendTask compares against and
 * then replaces, so unchanged snapshots are skipped.
 */
package app.exposure;

import app.exposure.task.ExposureSendTask;
import app.exposure.task.FlushTask;
import app.exposure.task.ObstructionSendTask;
import app.exposure.task.Task;
import app.exposure.task.TaskExecutor;

import java.util.HashSet;

import org.json.JSONObject;

public class ExposureSender implements Task.TaskOwner {
  private final TaskExecutor taskQueue;
  /**
   * Last exposure snapshot sent; null until the first exposure task builds a payload.
   */
  private JSONObject json;

  public ExposureSender(TaskExecutor taskQueue) {
    this.taskQueue = taskQueue;
  }

  @Override
  public JSONObject getJson() {
    return json;
  }
  
  @Override
  public void setJson(JSONObject newJson) {
    json = newJson;
  }
  
  public void sendExposure(JSONObject json, HashSet<String> viewIds, double duration) {
    this.taskQueue.submit(new ExposureSendTask(this, viewIds, json, duration));
  }
  
  public void flush() {
    this.taskQueue.submit(new FlushTask(this));
  }
  
  public void sendObstruction(JSONObject json, HashSet<String> viewIds, double duration) {
    this.taskQueue.submit(new ObstructionSendTask(this, viewIds, json, duration));
  }
}
