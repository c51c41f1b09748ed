/*
 * Wraps Timber with per-tag level filtering and a "[M2M] " message prefix. Each call sets the
 * Timber tag for the next log, checks isLoggable against Log.levelsByTag and then logs at a fixed
 * Android priority. Debug, verbose, warn and other-tag info calls also require isInitializing() to
 * return true, error calls skip that check, and info for the "inmarket.M2M" tag skips every check.
 */
package com.nortafen.m2m.internal.log;

import timber.log.Timber;

public class LogI {
  /**
   * Starts true and is cleared as the last step of the constructor; isInitializing simply reports
   * it.
   */
  private boolean initializing = true;

  protected LogI(boolean force) {
    // Plant the Android log tree only once
    synchronized (LogI.class) {
      boolean hasAndroidLogTree = false;
      for (Timber.Tree tree : Timber.forest()) {
        // isAssignableFrom also counts a subclass of AndroidLogTimberTree as already planted.
        if (AndroidLogTimberTree.class.isAssignableFrom(tree.getClass())) {
          hasAndroidLogTree = true;
          break;
        }
      }
      if (!hasAndroidLogTree) {
        Timber.plant(new AndroidLogTimberTree());
      }
    }

    initializing = false;
  }

  /**
   * Only the message is used; for example "ready" becomes "[M2M] ready".
   */
  static protected String formatMessage(String level, String tag, String message) {
    StringBuilder builder = new StringBuilder();

    builder.append("[M2M] ");

    builder.append(message);

    return builder.toString();
  }

  /**
   * For example DEBUG (3) against a stored VERBOSE (2) passes, while VERBOSE against a stored INFO
   * (4) would be rejected.
   */
  public static boolean isLoggable(String tag, int priority) {
    Integer treeLevel = Log.levelsByTag.get(tag);
    if (null == treeLevel) {
      treeLevel = android.util.Log.VERBOSE;
    }
    // Tags without a configured level default to verbose
    return priority >= treeLevel;
  }

  public void debug(String tag, String message) {
    if (isInitializing()) {
      if (isLoggable(tag, android.util.Log.DEBUG)) {
        // Timber.tag applies only to the next Timber.log call on this thread, so the two calls
        // must stay together and in this order.
        Timber.tag(tag);
        Timber.log(android.util.Log.DEBUG, formatMessage("DEBUG", tag, message));
      }
    }
  }

  public void errorWithThrowable(String tag, String message, Throwable throwable) {
    if (!isLoggable(tag, android.util.Log.ERROR)) {
      return;
    }

    Timber.tag(tag);
    Timber.log(android.util.Log.ERROR, throwable, formatMessage("ERROR", tag, message));
  }

  public boolean isInitializing() {
    //noinspection SimplifiableIfStatement
    if (initializing) {
      return true;
    }

    return false;
  }

  public void error(String tag, String message) {
    if (!isLoggable(tag, android.util.Log.ERROR)) {
      return;
    }

    Timber.tag(tag);
    Timber.log(android.util.Log.ERROR, formatMessage("ERROR", tag, message));
  }

  public void verboseWithThrowable(String tag, String message, Throwable throwable) {
    if (isInitializing()) {
      if (isLoggable(tag, android.util.Log.VERBOSE)) {
        Timber.tag(tag);
        Timber.log(android.util.Log.VERBOSE, throwable, formatMessage("VERBOSE", tag, message));
      }
    }
  }

  public void debug(String tag, String message, Throwable throwable) {
    if (isInitializing()) {
      if (isLoggable(tag, android.util.Log.DEBUG)) {
        Timber.tag(tag);
        Timber.log(android.util.Log.DEBUG, throwable, formatMessage("DEBUG", tag, message));
      }
    }
  }

  public void info(String tag, String message, Throwable throwable) {
    // equalsIgnoreCase means "INMARKET.M2M" also bypasses the checks; a null tag throws here.
    if (tag.equalsIgnoreCase("inmarket.M2M") || (isInitializing() && isLoggable(tag, android.util.Log.INFO))) {
      Timber.tag(tag);
      Timber.log(android.util.Log.INFO, throwable, formatMessage("INFO", tag, message));
    }
  }

  public void info(String tag, String message) {
    // Info for the "inmarket.M2M" tag is always logged
    if (tag.equalsIgnoreCase("inmarket.M2M") || (isInitializing() && isLoggable(tag, android.util.Log.INFO))) {
      Timber.tag(tag);
      Timber.log(android.util.Log.INFO, formatMessage("INFO", tag, message));
    }
  }

  public void verbose(String tag, String message) {
    if (isInitializing()) {
      if (isLoggable(tag, android.util.Log.VERBOSE)) {
        Timber.tag(tag);
        Timber.log(android.util.Log.VERBOSE, formatMessage("VERBOSE", tag, message));
      }
    }
  }

  public void warn(String tag, String message) {
    if (isInitializing()) {
      if (isLoggable(tag, android.util.Log.WARN)) {
        Timber.tag(tag);
        Timber.log(android.util.Log.WARN, formatMessage("WARN", tag, message));
      }
    }
  }

}
