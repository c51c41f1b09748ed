/*
 * Holds, for one scan, which tracked views are on screen and which aren't, and answers
 * ExposureTracker's lookups during its tree walk. scan fills the id, tag and ancestor tables from
 * active registry views. popViewId and popViewTags consume entries per view, while markObstructed
 * and getViewState decide how later views are classified. clear resets everything for the next
 * scan.
 */
package app.exposure;

import android.view.View;
import android.view.ViewParent;

import app.tracking.TrackedView;
import app.registry.ImpressionRegistry;
import app.util.ViewUtils;
import app.ref.ViewRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class VisibilityTracker {
  /**
   * Maps each visible tracked view to its id; if two tracked entries share one view, the later one
   * scanned replaces the earlier.
   */
  private final HashMap<View, String> viewIds = new HashMap<View, String>();
  private final HashMap<View, ArrayList<String>> viewTags = new HashMap<View, ArrayList<String>>();
  /**
   * Every view on the ancestor chain of a visible tracked view, the view itself included.
   */
  private final HashSet<View> parentViews = new HashSet<View>();
  private final HashSet<String> visibleIds = new HashSet<String>();
  private final HashSet<String> hiddenIds = new HashSet<String>();
  private boolean obstructed;
  
  private void addViewTag(View view, TrackedView trackedView) {
    ArrayList<String> tags = viewTags.get(view);

    if (tags == null) {
      tags = new ArrayList<String>();
      viewTags.put(view, tags);
    }
    
    tags.add(trackedView.getId());
  }
  
  private void collectViews(TrackedView trackedView) {
    for (final ViewRef viewRef : trackedView.getLinkedViews()) {
      final View view = viewRef.get();
      
      if (view != null) {
        addViewTag(view, trackedView);
      }
    }
  }
  
  /**
   * Needs window focus, then climbs getParent until the parent is not a View. For a button inside
   * a LinearLayout inside the root view, all three are checked, and only if all pass are they
   * added to parentViews.
   */
  private boolean isViewVisible(final View view) {
    View currentView = view;
    
    if (!view.hasWindowFocus()) {
      return false;
    }
    
    // Walk the view tree to make sure all ancestor views are visible.
    final HashSet<View> visibleViews = new HashSet<View>();
    
    while (currentView != null) {
      if (!ViewUtils.isVisible(currentView)) {
        return false;
      }
      
      visibleViews.add(currentView);
      
      ViewParent parent = currentView.getParent();
      if (parent instanceof View) {
        currentView = (View) parent;
      } else {
        currentView = null;
      }
    }
    
    parentViews.addAll(visibleViews);
    return true;
  }
  
  public String popViewId(View view) {
    if (viewIds.size() == 0) {
      return null;
    }
    
    final String viewId = viewIds.get(view);
    
    if (viewId != null) {
      viewIds.remove(view);
    }
    
    return viewId;
  }
  
  public HashSet<String> getVisibleIds() {
    return this.visibleIds;
  }

  /**
   * Sorting makes the tag order independent of the order tracked views were scanned.
   */
  public ArrayList<String> popViewTags(View view) {
    if (viewTags.size() == 0) {
      return null;
    }
    
    final ArrayList<String> tags = viewTags.get(view);
    
    if (tags != null) {
      viewTags.remove(view);
      Collections.sort(tags);
    }
    
    return tags;
  }
  
  public HashSet<String> getHiddenIds() {
    return this.hiddenIds;
  }
  
  /**
   * Ancestors of visible tracked views are parents. Other views are obstructions once a tracked
   * view has been recorded, and underlying before that.
   */
  public ViewState getViewState(View view) {
    if (this.parentViews.contains(view)) {
      return ViewState.PARENT_VIEW;
    } else if (obstructed) {
      return ViewState.OBSTRUCTION_VIEW;
    } else {
      return ViewState.UNDERLYING_VIEW;
    }
  }
  
  public void scan() {
    // Sort each active tracked view into the visible or the hidden set.
    final ImpressionRegistry trackedViews = ImpressionRegistry.getInstance();
    
    if (trackedViews == null) {
      return;
    }
    
    for (TrackedView trackedView : trackedViews.getActiveViews()) {
      final View view = trackedView.getView();
      
      if (trackedView.isActive()) {
        // An active entry whose view is gone or fails isViewVisible is reported hidden.
        if (view == null || !isViewVisible(view)) {
          this.hiddenIds.add(trackedView.getId());
          continue;
        }
  
        this.visibleIds.add(trackedView.getId());
        
        viewIds.put(view, trackedView.getId());
        
        collectViews(trackedView);
      }
    }
  }
  
  public void clear() {
    this.viewIds.clear();
    this.viewTags.clear();
    this.parentViews.clear();
    this.visibleIds.clear();
    this.hiddenIds.clear();
    this.obstructed = false;
  }

  public void markObstructed() {
    this.obstructed = true;
  }
}
