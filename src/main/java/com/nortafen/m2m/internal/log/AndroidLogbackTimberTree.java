package com.nortafen.m2m.internal.log;

import g.a.c_2;
import g.a.d_2;

import h.a.a_2;

public class AndroidLogbackTimberTree extends a_2.b_2 {
  @Override
  protected void a(int priority, String t, String message, Throwable throwable) {
    c_2 logger = d_2.a(t);

    // Same priority mapping as the Android tree; priorities outside ERROR to VERBOSE produce no
    // output at all.
    switch (priority) {
      case android.util.Log.ERROR:
        logger.a(message, throwable);
        break;
      case android.util.Log.WARN:
        logger.c(message, throwable);
        break;
      case android.util.Log.INFO:
        logger.b(message, throwable);
        break;
      case android.util.Log.DEBUG:
        logger.e(message, throwable);
        break;
      case android.util.Log.VERBOSE:
        logger.d(message, throwable);
        break;
      default:
        break;
    }
  }
}
