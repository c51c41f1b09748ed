package com.nortafen.m2m.internal.log;

import h.a.a_2;

public class AndroidLogTimberTree extends a_2.b_2 {
  @Override
  protected void a(int priority, String t, String message, Throwable throwable) {
    // Maps each priority to the matching android.util.Log call; any other value, such as ASSERT,
    // is dropped without output.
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
      default:
        break;
    }
  }
}
