/*
 * Timber tree that writes each message to android.util.Log at the matching level, passing the tag
 * and throwable through; LogI plants one instance of it.
 */
package com.nortafen.m2m.internal.log;

import timber.log.Timber;

public class AndroidLogTimberTree extends Timber.Tree {
  @Override
  protected void log(int priority, String t, String message, Throwable throwable) {
    switch (priority) {
      case android.util.Log.ERROR:
        android.util.Log.e(t, message, throwable);
        break;
      case android.util.Log.WARN:
        android.util.Log.w(t, message, throwable);
        break;
      case android.util.Log.INFO:
        android.util.Log.i(t, message, throwable);
        break;
      case android.util.Log.DEBUG:
        android.util.Log.d(t, message, throwable);
        break;
      case android.util.Log.VERBOSE:
        android.util.Log.v(t, message, throwable);
        break;
      // Priorities outside the five listed, such as ASSERT, are dropped without output.
      default:
        break;
    }
  }
}
