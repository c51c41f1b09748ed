/*
 * Runs a polling loop on the main looper that, every 200 ms, scans tracked views, walks the view
 * tree into JSON and hands exposure and obstruction snapshots to an ExposureSender. Each tick
 * resets the impression counter, runs sendData, then reports the counter and the time sendData
 * took to each TickListener. While walking, the walker calls recordView, which relies on the
 * VisibilityTracker state that scan filled. That state is cleared at the end of sendData, so scan
 * must come first.
 */
package app.exposure;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.exposure.task.TaskExecutor;
import app.walker.ViewWalker;
import app.walker.WalkerProvider;
import app.util.JsonUtils;
import app.util.TimeUtils;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExposureTracker implements ViewWalker.WalkerListener {
  private static ExposureTracker instance = new ExposureTracker();
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  private static Handler pollHandler = null;
  /**
   * Goes through getInstance, so it always ticks the shared tracker.
   */
  private static final Runnable tickRunnable = new Runnable() {
    public void run() {
      ExposureTracker.getInstance().tick();
    }
  };
  /**
   * Posts a tick and reschedules itself 200 ms later; once stopPolling has nulled pollHandler, a
   * run still pending does nothing and the loop ends.
   */
  private static final Runnable pollRunnable = new Runnable() {
    public void run() {
      if (ExposureTracker.pollHandler != null) {
        ExposureTracker.pollHandler.post(ExposureTracker.tickRunnable);
        ExposureTracker.pollHandler.postDelayed(this, 200);
      }
    }
  };
  
  private List<TickListener> listeners = new ArrayList<TickListener>();
  private VisibilityTracker viewStates = new VisibilityTracker();
  private ExposureSender sender;
  private WalkerProvider viewWalkerProvider;
  private int impressionCount;
  private double startTime;
  
  ExposureTracker() {
    this.viewWalkerProvider = new WalkerProvider();
    this.sender = new ExposureSender(new TaskExecutor());
  }
  
  private void dispatchTick(long elapsedTime) {
    if (this.listeners.size() > 0) {
      for (TickListener listener : this.listeners) {
        listener.onTick(this.impressionCount, elapsedTime);
      }      
    }
  }
  
  private void addViewData(View view, ViewWalker walker, JSONObject json, ViewState viewState) {
    walker.walkChildren(view, json, this, viewState == ViewState.PARENT_VIEW);
  }
  
  /**
   * Only views registered by scan have an id. Popping it means the view is reported once per scan.
   * Marking obstructed makes later non-parent views count as obstructions instead of being
   * dropped.
   */
  private boolean addViewId(View view, JSONObject json) {
    String viewId = this.viewStates.popViewId(view);
    
    if (viewId != null) {
      JsonUtils.addId(json, viewId);
      this.viewStates.markObstructed();
      return true;
    } else {
      return false;
    }
  }

  private void addViewTags(View view, JSONObject json) {
    ArrayList<String> viewTags = this.viewStates.popViewTags(view);

    if (viewTags != null) {
      JsonUtils.addTags(json, viewTags);
    }
  }
  
  public static ExposureTracker getInstance() {
    return instance;
  }
  
  private void tick() {
    this.resetCount();
    this.sendData();
    this.dispatchElapsed();
  }
  
  private void resetCount() {
    this.impressionCount = 0;
    this.startTime = TimeUtils.now();
  }
  
  private void dispatchElapsed() {
    dispatchTick((long) (TimeUtils.now() - this.startTime));
  }
  
  /**
   * The null check stops repeated start calls from creating a second loop; the first tick runs at
   * once, later ones come from pollRunnable.
   */
  private void startPolling() {
    if (pollHandler == null) {
      pollHandler = new Handler(Looper.getMainLooper());
      pollHandler.post(tickRunnable);
      pollHandler.postDelayed(pollRunnable, 200);
    }
  }
  
  private void stopPolling() {
    if (pollHandler != null) {
      pollHandler.removeCallbacks(pollRunnable);
      pollHandler = null;
    }
  }
  
  public void start() {
    startPolling();
  }
  
  @Override
  public void recordView(View view, ViewWalker walker, JSONObject json) {
    if (!ViewUtils.isVisible(view))
      return;
    
    final ViewState viewState = this.viewStates.getViewState(view);
    
    if (viewState == ViewState.UNDERLYING_VIEW) {
      return;
    }
    
    JSONObject viewJson = walker.getViewJson(view);
    JsonUtils.addChild(json, viewJson);
    
    // A tracked view is recorded by its id only; other views are walked further.
    if (!addViewId(view, viewJson)) {
      addViewTags(view, viewJson);
      addViewData(view, walker, viewJson, viewState);
    }

    this.impressionCount++;
  }
  
  public void reset() {
    this.stop();
    this.listeners.clear();
    mainHandler.post(new Runnable() {
      
      @Override
      public void run() {
        sender.flush();
      }
    });
  }
  
  public void stop() {
    this.stopPolling();
  }
  
  /**
   * BaseTask copies the id sets, so the clear at the end doesn't empty tasks already submitted.
   * With no visible ids, a flush is queued instead of an exposure.
   */
  void sendData() {
    this.viewStates.scan();
    final double startTime = TimeUtils.now();
    final ViewWalker walker = viewWalkerProvider.getWalker();
    
    if (this.viewStates.getHiddenIds().size() > 0) {
      final JSONObject json = walker.getViewJson(null);
      this.sender.sendObstruction(json, this.viewStates.getHiddenIds(), startTime);
    }
    
    if (this.viewStates.getVisibleIds().size() > 0) {
      final JSONObject json = walker.getViewJson(null);
      this.addViewData(null, walker, json, ViewState.PARENT_VIEW);
      JsonUtils.finalizeRoot(json);
      this.sender.sendExposure(json, this.viewStates.getVisibleIds(), startTime);
    } else {
      this.sender.flush();
    }
    
    this.viewStates.clear();
  }
  
  public interface TickListener {
    void onTick(int impressionCount, long elapsedTime);
  }
}
