/*
 * Timber tree that forwards each message to an SLF4J logger named after the Timber tag, mapping
 * Android priorities to SLF4J levels.
 */
package com.nortafen.m2m.internal.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class AndroidLogbackTimberTree extends Timber.Tree {
  @Override
  protected void log(int priority, String t, String message, Throwable throwable) {
    // The logger is fetched per message, so each tag writes under its own SLF4J logger name.
    Logger logger = LoggerFactory.getLogger(t);

    switch (priority) {
      case android.util.Log.ERROR:
        logger.error(message, throwable);
        break;
      case android.util.Log.WARN:
        logger.warn(message, throwable);
        break;
      case android.util.Log.INFO:
        logger.info(message, throwable);
        break;
      case android.util.Log.DEBUG:
        logger.debug(message, throwable);
        break;
      case android.util.Log.VERBOSE:
        // SLF4J has no verbose level, so VERBOSE goes to trace; any other priority falls to the
        // default branch and is dropped.
        logger.trace(message, throwable);
        break;
      default:
        break;
    }
  }
}
