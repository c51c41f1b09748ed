/*
 * Static logging facade holding per-tag minimum levels and a set of shared LogI instances, with
 * static shortcuts that all delegate to defaultLogger. Building the first LogI during class
 * initialisation plants the Android Timber tree, so touching this class sets up logcat output.
 */
package com.nortafen.m2m.internal.log;

import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.util.HashMap;

public class Log {
  /**
   * Read by LogI.isLoggable, which keeps a message when its priority is at least the level stored
   * for its tag. Every entry here is VERBOSE, the same level used for tags absent from the map.
   */
  final static public HashMap<String, Integer> levelsByTag = new HashMap<String, Integer>() {
    {
      put("inmarket.BLESTATE", android.util.Log.VERBOSE);
      put("inmarket.M2M", android.util.Log.VERBOSE);
      put("SOWRITEST", android.util.Log.VERBOSE);
      put("M2M-Network", android.util.Log.VERBOSE);
      put("inmarket." + OkNetworkTask.class.getSimpleName(), android.util.Log.VERBOSE);
      put("inmarket.MONITORING", android.util.Log.VERBOSE);
      put("inmarket.RANGING", android.util.Log.VERBOSE);
      put("inmarket.FERALBEACON", android.util.Log.VERBOSE);
    }
  };
  final static private HashMap<Integer, String> tagsByLevel = new HashMap<>();

  final public static LogI defaultLogger = new LogI(false);

  final static public LogI quietLogger = new LogI(false);
  final static public LogI debugLogger = new LogI(false);
  final static public LogI warnLogger = new LogI(false);
  final static public LogI forcedLogger = new LogI(true);
  final static public LogI internalLog = new LogI(false);
  final static public LogI publicLog = new LogI(true);

  public static void debug(String tag, String format) {
    defaultLogger.debug(tag, format);
  }

  public static void errorWithThrowable(String tag, String message, Throwable throwable) {
    defaultLogger.errorWithThrowable(tag, message, throwable);
  }

  public static void error(String tag, String message) {
    defaultLogger.error(tag, message);
  }

  public static void verboseWithThrowable(String tag, String message, Throwable throwable) {
    defaultLogger.verboseWithThrowable(tag, message, throwable);
  }

  public static void info(String tag, String message) {
    defaultLogger.info(tag, message);
  }

  public static void warnWithThrowable(String tag, String message, Throwable throwable) {
    // LogI has no warn overload that takes a throwable, so the stack trace is turned into text and
    // appended after a newline.
    defaultLogger.warn(tag, message + '\n' + android.util.Log.getStackTraceString(throwable));
  }

  public static void verbose(String tag, String message) {
    defaultLogger.verbose(tag, message);
  }

  public static void warn(String tag, String message) {
    defaultLogger.warn(tag, message);
  }

}
