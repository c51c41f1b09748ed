/*
 * Drives the M2M service from static helpers that share process-wide state through State and the
 * initActive flag. An init runs in two steps: the device id is resolved on a worker thread, then a
 * publisher init request is built and submitted from the main thread. postInit and postInitFailure
 * clear initActive and refresh the service afterwards. The foreground, background and monitoring
 * entry points all lead to updateServiceState, which checks location permission and the saved
 * instance id and application uuid before restoring a saved push, updating beacon scanning and
 * starting location updates. Intent signing, push payload handling, device log entries and beacon
 * detection callbacks are handled here as well.
 */
package com.nortafen.m2m.internal;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.actions.LocalPushActionHandler;
import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.M2MUtil;
import com.nortafen.m2m.internal.util.UiUtil;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;

import java.io.IOException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Utility class that provides support for the public M2M API. */
public final class M2MServiceUtil {

  /**
   * Private constructor, since every member is static.
   */
  private M2MServiceUtil() {}

  /** The class's log tag. */
  public final static String TAG = "inmarket." + M2MServiceUtil.class.getSimpleName();
  /**
   * Created by the first registerLifecycleCallbacks call and registered with the Application; it
   * stays non-null afterwards, so later calls skip registration.
   */
  private static ActivityLifecycleCallbacks lifecycleCallbacks = null;
  /**
   * Set by doInit and cleared by postInit or postInitFailure. While it is set,
   * initialiseService starts no second init.
   */
  public static volatile boolean initActive = false;
  /**
   * Log tag used by handlePushMessage.
   */
  public static final String hpmTag = TAG+"-HPM";
  /**
   * ApiHostItemClickListener dismisses this dialog after storing the chosen host, so it must hold
   * the showing dialog by the time a host is tapped.
   */
  static AlertDialog alertDialog = null;

  /** Returns a locally registered deviceId */
  private static String resolveDeviceId(final Context context) {
    String deviceId = null;

    // Attempt ADID before ANDROID_ID.
    final String gps = fetchAdvertisingId(context);
    // A null ADID means Play Services is unavailable or the lookup failed; a found id is
    // lowercased and stored as the ANDROID_ADID kind.
    if (gps != null) {
      deviceId = gps.toLowerCase();
      State.getInstance().saveDeviceUuid("ANDROID_ADID", deviceId);
    }

    // The fallback ANDROID_ID is stored as it comes, without lowercasing.
    if (deviceId == null) {
      deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      State.getInstance().saveDeviceUuid("ANDROID_ID", deviceId);
    }

    // The only caller, resolveUuidRunnable, discards this value; what the init relies on is the
    // saveDeviceUuid call.
    return deviceId;
  }

  /** Returns a string-encoded signature of the key, message, and algorithm provided. */
  private static String hmacSha1(final String algorithm, final String key, final String message) {
    try {
      final Mac mac = Mac.getInstance(algorithm);
      // The third argument, not the second, becomes the MAC key: the message bytes build the
      // SecretKeySpec and the key string is the data that gets signed. In signIntent this makes
      // the notification secret the key and the random UUID the signed data.
      final SecretKey secretKey = new SecretKeySpec(message.getBytes(), algorithm);
      mac.init(secretKey);
      // A null key is signed as the bytes of "null"; getBytes uses the platform default charset.
      final byte[] digest = mac.doFinal(null == key ? "null".getBytes() : key.getBytes());
      final StringBuilder stringBuilder = new StringBuilder(digest.length * 2);
      String temp;
      for (byte aDigest : digest) {
        // Each byte becomes two lowercase hex digits. toHexString drops the leading zero, so 0x0A
        // gives "a" and is padded to "0a". A 20-byte SHA-1 digest therefore gives 40 characters.
        temp = Integer.toHexString(aDigest & 0xFF);
        if (temp.length() == 1) {
          stringBuilder.append('0');
        }
        stringBuilder.append(temp);
      }

      return stringBuilder.toString();
    } catch (Exception e) {
      android.util.Log.v(TAG, "Exception [" + e.getMessage() + "]", e);
      // Any failure, such as an unknown algorithm or a null message, gives an empty signature
      // instead of an exception.
      return "";
    }
  }

  /** Adorn the Intent with M2M-specific signing that can be used for verification. */
  public static void signIntent(Context context, Intent push) {
    M2MSvcConfig appConfig = M2MSvcConfig.load(context);
    // A new random UUID is made for each intent. It travels in clear as m2m.sign.uuid next to its
    // HMAC in m2m.sign.hmac, so a holder of the same secret can recompute the HMAC and compare.
    String data = UUID.randomUUID().toString();
    String uuid = hmacSha1("HmacSHA1", data, appConfig.getNotificationSecret());
    push.putExtra("m2m.sign.uuid", data);
    push.putExtra("m2m.sign.hmac", uuid);
  }

  public static void doInit(Context context, OkNetworkTask.SuccessListener sL,
                             OkNetworkTask.ErrorListener eL) {
    Log.verbose(TAG, "doInit() - entering");
    // The flag is set before the task starts, and inside initialiseService's lock, so later
    // initialiseService calls skip. doInit itself never checks the flag, so direct calls such as
    // startInit always start a new init.
    initActive = true;
    AsyncTask<Void, Void, Void> asyncTask = createInitTask(context, sL, eL);
    asyncTask.execute();
  }

  public static void sendDeviceLogEntry3(final Context context, final String type, String data) {
    // Sends with flags 0.
    sendDeviceLogEntry(context, type, data, 0);
  }

  public static void sendDeviceLogEntry(Context context, final String type, final String data, final int flags) {
    Log.verbose(TAG, "sendDeviceLogEntry(context, " + "type:\"" + type + "\", " + "data:\"" + data + "\", " + "flags:" + flags + ")");

    try
    {
      // Switches to the application context and publishes it through State before the config is
      // loaded.
      context = context.getApplicationContext();
      State.getInstance().setContext(context);
      M2MSvcConfig config = M2MSvcConfig.load(context);

      // Only send when debug logging is enabled and the type is configured.
      if (config.isEnableDebugLog()) {
        if (config.getDeviceLogTypes().contains(type)) {
          final DeviceLogEntryNetTask taskRun = new DeviceLogEntryNetTask();
          taskRun.data = data;
          taskRun.type = type;
          taskRun.flags = flags;
          // The task runs on a thread of its own rather than through ExecutorUtil. Anything it
          // throws is caught and logged inside run, so the thread does not end with an uncaught
          // exception.
          final Thread t = new Thread() {
            public void run() {
              try {
                taskRun.run();
              } catch (Throwable t) {
                Log.errorWithThrowable(TAG, "sendDeviceLogEntry() - M2M Task Uncaught exception", t);
              }
            }
          };

          t.start();
        }
        else {
          Log.verbose(TAG, "sendDeviceLogEntry() - Not sending sendDeviceLogEntry for " + type);
        }
      }
    }
    catch (Exception e) {
      Log.errorWithThrowable(TAG, "sendDeviceLogEntry() - M2M Task Uncaught exception", e);
    }
  }

  /**
   * Initialized the service, discards errors and does not allow to override the success listener.
   *
   */
  private static synchronized void initialiseService(Context context, boolean forceInit)
  {
    // check window time interval for doing init
    boolean initIntervalExpiredStatus = State.isInitIntervalExpired(context);

    String logInfo = "_initialise(context,forceInitFlag:" + forceInit + ") - ";
    // Example: forceInit false with the interval not yet expired gives performInit false, so only
    // updateServiceState runs. With forceInit true, nothing starts either while initActive is set.
    boolean performInit = forceInit || initIntervalExpiredStatus;

    // Called every time; registerLifecycleCallbacks does its work only on the first call.
    registerLifecycleCallbacks();

    Log.verbose(TAG, logInfo + "!isInitActive? " + Boolean.toString(!initActive) + ", expiredInit? " + initIntervalExpiredStatus);
    // This method is static synchronized, so this check and doInit's setting of initActive happen
    // under the class lock, and two concurrent callers cannot both start an init.
    if (true == performInit && !initActive)
    {
      Log.debug(TAG, logInfo + "WILL INIT");
      Log.debug(M2MServiceUtil.class.getCanonicalName(), "DO init, forceInitFlag " + forceInit);
      State.getInstance().handleInitReason(M2mConstants.initReason.M2M_START);
      // No listeners are passed, so the publisher init task gets null success and error listeners.
      M2MServiceUtil.doInit(context, null, null);
    }
    else
    {
      Log.verbose(TAG, logInfo + "WILL NOT INIT");
      // Without a new init, the service is still refreshed from the current config.
      M2MServiceUtil.updateServiceState(context.getApplicationContext());
    }
  }

  /** Notifies the listener manager about a detected beacon on the main thread. */
  public static void notifyBeaconDetection(final JSONObject beacon) {
    // Posted to the main looper, so onDetection runs on the UI thread whichever thread detected
    // the beacon.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        Log.debug("inmarket.M2M", "Notifying delegate of beacon!");
        State.getInstance().getListenerManager().onDetection(beacon);
      }
    });
  }

  /** Standard handler to use when the M2M service is detected as uninitialised. */
  public static boolean handleUninitialized(Context context, Class clazz, String methodName) {
    // The location reads like "MyActivity::onCreate". It is also sent as an "uninitialized" device
    // log entry, which goes out only when debug logging lists that type.
    String location = clazz.getSimpleName() + "::" + methodName;
    Log.error(TAG, "In " + location + ": The M2M Service is not initialized.  Make sure" + " to call M2MBeaconMonitor.initApplication in the " + "Application.onCreate() method.");
    sendDeviceLogEntry3(context, "uninitialized", location);

    // Returns true in every case.
    return true;
  }

  public static boolean handlePushMessage(Intent intent)
  {
    boolean handleM2MPush = false;
    // A missing "message" extra makes the JSONObject constructor throw, and the catch below turns
    // that into a false result.
    String json = intent.getStringExtra("message");

    try
    {
      JSONObject messageJson = new JSONObject(json);

      // "impression" is checked first, so it wins when both keys are present; its actions are
      // processed at once on the calling thread.
      if (messageJson.has("impression"))
      {
        messageJson = messageJson.getJSONObject("impression");

        Log.info(hpmTag, String.format("handlePushMessage() - entering with full impression: %s", messageJson.toString()));

        OkNetworkTask.processActionsPayload(messageJson);

        handleM2MPush = true;
      }
      else if (messageJson.has("impression_id"))
      {
        String impressionId = messageJson.getString("impression_id");
        Log.info(hpmTag, String.format("handlePushMessage() - entering with impression_id: %s", impressionId));

        AdvertiserDecisionNetTask task = new AdvertiserDecisionNetTask();
        // With only an impression id, the decision task gets the id plus three flags read from
        // State: whether a last URL exists, whether a last deep link exists, and whether the
        // service is running.
        task.pubLink = State.getInstance().getLastUrl() != null;
        task.pubPush = State.getInstance().getLastDeepLink() != null;
        task.adPush = State.getInstance().isRunning();
        task.impressionId = impressionId;

        ExecutorUtil.schedule(task, 0);

        handleM2MPush = true;
      }
    }
    catch(Throwable t)
    {
      Log.verbose(hpmTag, "exception " + t.getLocalizedMessage());
    }

    // true means the message was recognised as M2M. Any parse or processing failure is logged at
    // verbose level and leaves the result false.
    return handleM2MPush;
  }

  private static Runnable publisherInitRunnable(final Context context, final OkNetworkTask.SuccessListener sL,
                                                final OkNetworkTask.ErrorListener eL) {
    // Each run reloads M2MSvcConfig, so the request carries the settings current at that moment.
    // They are copied onto a new PublisherInitNetTask, which is handed to ExecutorUtil.execute. sL
    // and eL may be null, as they are from startInit and initialiseService.
    return () -> {
      Log.verbose(TAG, "doInit() - got uuid, so executing publisher init");
      M2MSvcConfig appSettings = M2MSvcConfig.load(context);
      PublisherInitNetTask publisherInitTask = new PublisherInitNetTask(context);
      publisherInitTask.setSuccessListener(sL);
      publisherInitTask.setErrorListener(eL);
      publisherInitTask.applicationUuid = appSettings.getApplicationUuid();
      publisherInitTask.publisherUserId = appSettings.getPublisherUserId();
      publisherInitTask.optedInForPush = appSettings.isOptedInForPush();
      publisherInitTask.demoModeOn = appSettings.isDemoModeOn();
      publisherInitTask.optedInForGeofencing = appSettings.isOptedInForGeofencing();
      publisherInitTask.stopped = appSettings.isStopped();
      ExecutorUtil.execute(publisherInitTask);
    };
  }

  public static void registerLifecycleCallbacks()
  {
    // Uses the class lock, the same one initialiseService holds, so the callbacks are created and
    // registered at most once per process.
    synchronized(M2MServiceUtil.class)
    {
      if (null == lifecycleCallbacks)
      {
        // State must already hold a context whose application context is an Application.
        // startMonitoring, onForeground and updateServiceState set it before calling here.
        Application app = (Application)State.getInstance().getContext().getApplicationContext();
        lifecycleCallbacks = new ActivityLifecycleCallbacks();
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
      }
    }
  }

  /** Calls {@link #doInit(Context, OkNetworkTask.SuccessListener, OkNetworkTask.ErrorListener)} without listeners. */
  public static void startInit(Context context)
  {
    // Unlike initialiseService, this ignores initActive and the init interval, and records no init
    // reason.
    doInit(context, null, null);
  }

  /** Calls initialiseService on a background thread. */
  public static void initInBackground(final Context context, final boolean forceInitFlag)
  {
    // Exceptions from initialiseService are logged rather than escaping the background runnable.
    Runnable bkgrndAction = new Runnable() {
      public void run() {
        try {
          initialiseService(context, forceInitFlag);
        } catch (Exception ex) {
          Log.errorWithThrowable(TAG, ex.getMessage(), ex);
        }
      }
    };

    ExecutorUtil.runInBackground(bkgrndAction);
  }

  /** Blocking way to obtain the user's advertising ID. Shouldn't be invoked directly on the UI
   * thread. */
  private static String fetchAdvertisingId(Context context) {
    int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    // Returns null without asking for an id when Play Services is not available.
    if (ret != ConnectionResult.SUCCESS)
      return null;
    String id = null;
    try {
      // getAdvertisingIdInfo blocks. In this class it is reached only from doInBackground of the
      // init task.
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      if (adInfo != null) {
        id = adInfo.getId();
      }
    } catch (IOException e) {
    } catch (GooglePlayServicesRepairableException e) {
    } catch (GooglePlayServicesNotAvailableException e) {
    }

    // IO and Play Services errors are swallowed and give null, so resolveDeviceId falls back to
    // ANDROID_ID.
    return id;
  }


  /**
   * Restores a saved local push notification, if any, and obtains an M2MWebView to trigger
   * preloading when needed.
   */
  public static void restorePushNotification() {
    try
    {
      final DecisionData decisionData = State.getInstance().getDecisionData();

      // A saved local push is recognised by a "type" entry in its JSON; opt returns null when that
      // entry is absent.
      boolean savedLocalPush = decisionData.getLastLocalPush().opt("type") != null;
      Log.verbose(TAG, "restorePushNotification() - lastLocalPushHandler.type != null? " + savedLocalPush);
      if (savedLocalPush) {
        // The saved push is rebuilt from its JSON, marked silent and run on a background thread.
        LocalPushActionHandler lastLocalPushHandler = (LocalPushActionHandler)
                ActionHandler.Type.createHandler(decisionData.getLastLocalPush());
        lastLocalPushHandler.withContext(new ActionHandlerContext(State.getInstance().getContext()));
        lastLocalPushHandler.setSilent(true);
        ExecutorUtil.runInBackground(lastLocalPushHandler);
      }

      boolean engagementReady = M2MBeaconMonitor.isEngagementReady();
      Log.verbose(TAG, "restorePushNotification() - engagementReady? " + engagementReady);

      boolean webviewStateUndefined = M2MWebView.getState() == M2MWebView.State.UNDEFINED;
      Log.verbose(TAG, "restorePushNotification() - webviewStateUndefined? " + webviewStateUndefined);

      // Either condition triggers preloading. The web view is obtained inside a post to the main
      // looper, so this method can be called from any thread.
      if (engagementReady || webviewStateUndefined) {
        Log.verbose(TAG, "restorePushNotification() - " +
                "obtaining an M2MWebView instance to trigger preloading");

        final Context ctx1 = State.getInstance().getContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
                  final M2MWebView webView1 = M2MWebView.getInstance(ctx1);
                  // The listener preloads when a load finishes and then removes itself, so later
                  // loads do not preload again.
                  webView1.getWebViewClient().addListener(
                          new GenericM2MWebViewClientListener() {
                            public void loadFinished(M2MWebView webView1) {
                              webView1.preload();

                              if (webView1.getWebViewClient() != null)
                                webView1.getWebViewClient().removeListener(this);
                            }
                          }
                  );
                }
        );
      }
    } catch (ActionHandlerFactoryException ahfe) {
      // Only handler creation failures are caught and logged as warnings. If the local push
      // handler fails, the preload step is skipped too.
      Log.warnWithThrowable(TAG, "ActionHandlerFactoryException", ahfe);
    }
  }

  /** Returns the shared preferences for application state control. */
  public static SharedPreferences getMiscPreferences(Context context) {
    // Mode 0 is MODE_PRIVATE. Going through the application context gives the same "m2m_misc" file
    // whichever context is passed.
    return context.getApplicationContext().getSharedPreferences("m2m_misc", 0);
  }

  /**
   * Creates the task that resolves the device id in the background and then runs the publisher
   * init on the main thread.
   */
  private static AsyncTask<Void, Void, Void> createInitTask(final Context context, final OkNetworkTask.SuccessListener sL,
                                                           final OkNetworkTask.ErrorListener eL) {
    // Both runnables are built now and run later. The device id lookup runs in doInBackground on a
    // worker thread, then the publisher init runs in onPostExecute on the main thread, so the
    // request starts only after the id has been saved.
    Runnable resolveUuidTask = resolveUuidRunnable(context);
    Runnable pubInitTask = publisherInitRunnable(context, sL, eL);

    return new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        resolveUuidTask.run();
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        pubInitTask.run();
      }
    };
  }

  /** Returns the runnable for acquiring the UUID. To be run in a background thread. */
  private static Runnable resolveUuidRunnable(final Context context) {
    return () -> {
      Log.verbose(TAG, "doInit() - determining uuid");
      resolveDeviceId(context);
    };
  }

  private static void maybeShowInterstitial(final Context context) {
    M2MWebView.State webState = M2MWebView.getState();
    Log.verbose(TAG, "maybeShowInterstitial() - M2MWebView.state == " + webState + ".");

    // While the web view is showing or preloading, neither the interstitial nor the deferred
    // actions run.
    if ( webState == M2MWebView.State.SHOWING ||
            webState == M2MWebView.State.PRELOADING )
      Log.verbose(TAG, "maybeShowInterstitial() - M2MWebView.state == " + webState + ", so not going to try anything redundant");
    else {
      JSONObject lastInterstitialHandler = State.getInstance().getDecisionData().getLastInterstitial();

      Log.verbose(TAG, "maybeShowInterstitial() - interstitial object from decision data: " + lastInterstitialHandler);

      // All of these must hold: wake is enabled, a "type" is present, and it equals
      // display_interstitial ignoring case, so "Display_Interstitial" also matches. The opt check
      // keeps optString from being reached with no type.
      if (State.getInstance().isWakeEnabled() &&
              lastInterstitialHandler.opt("type") != null &&
              lastInterstitialHandler.optString("type").equalsIgnoreCase("display_interstitial")) {
        try {
          ActionHandler interstitialHandler =
                  (DisplayInterstitialActionHandler)ActionHandler.Type.createHandler(lastInterstitialHandler);
          Log.verbose(TAG, "maybeShowInterstitial() - Attempting to launch interstitial page");
          ActionHandlerContext actionContext = new ActionHandlerContext();
          actionContext.withContext(context);
          // The handler runs on a background thread with an ActionHandlerContext that wraps the
          // given context.
          ExecutorUtil.runInBackground(interstitialHandler.withContext(actionContext));
        } catch (ActionHandlerFactoryException ahfe) {
          Log.warnWithThrowable(TAG, "maybeShowInterstitial() - ActionHandlerFactoryException", ahfe);
        }
      } else {
        Log.verbose(TAG, "maybeShowInterstitial() - No interstitial page, instead executing the deferred actions");

        // Deferred actions run on a background thread because executeDeferredActions waits for
        // them and can be interrupted.
        ExecutorUtil.runInBackground(() -> {
          try {
            ExecutorUtil.executeDeferredActions(context);
          } catch (InterruptedException ie) {
            Log.errorWithThrowable(TAG, "maybeShowInterstitial() - InterruptedException waiting for \"deferred\" ActionHandler objects to execute.", ie);
          }
        });
      }
    }
  }

  public static void onBackground(Context context) {
    // Only refreshes the service; no init is considered here.
    updateServiceState(context.getApplicationContext());
  }

  public static void onForeground(Context context) {
    // Stores the context as given, not its application context, before the callbacks are
    // registered.
    State.getInstance().setContext(context);
    registerLifecycleCallbacks();
    // Without location permission nothing more happens: no interstitial, no notification cancel
    // and no init check.
    if(!M2MBeaconMonitor.hasLocationPermission()){
      return;
    }

    maybeShowInterstitial(context);
    UiUtil.cancelNotification(context, 323000002);

    Log.verbose(TAG, "entering onForeground()");

    context = context.getApplicationContext();
    // With forceInit false, an init starts only when the init interval has expired and none is
    // active; otherwise the service state is just refreshed.
    initialiseService(context, false);
  }

  public static void postInit(Context context) {
    Log.forcedLogger.info("inmarket.M2M", "M2MSDK "+ M2MBeaconMonitor.getVersion()+" initialised with ApplicationUuid "+M2MSvcConfig.load(context).getApplicationUuid());
    Log.verbose(TAG, "postInit() - entering");
    // Clearing the flag lets initialiseService start a later init.
    initActive = false;
    Context appCtx = context.getApplicationContext();
    updateServiceState(appCtx);
    boolean stop=M2MSvcConfig.load(context).isStopped();
    // isStopped in the saved config decides which listener callback fires, and only after
    // updateServiceState has run.
    if(stop) {
      State.getInstance().getListenerManager().onM2MServiceStopped();
    } else {
      State.getInstance().getListenerManager().onStartM2MService();
    }
  }

  public static void postInitFailure(Context context) {
    Log.verbose(TAG, "postInitFailure() - entering");
    // Clears initActive so a later init can start and refreshes the state, but notifies no
    // listener.
    initActive = false;
    Context appCtx = context.getApplicationContext();
    updateServiceState(appCtx);
  }

  private static void startBeaconScanning(Context context) {
    BeaconServiceControl.startScanning(context);
  }

  public static void startMonitoring(Context context ) {

    // store the application context and make sure lifecycle callbacks are registered
    State.getInstance().setContext(context.getApplicationContext());
    registerLifecycleCallbacks();

    final GoogleApiAvailability gApi=GoogleApiAvailability.getInstance();

    int geofenceSupportStatus = gApi.isGooglePlayServicesAvailable(context);

    // Missing Play Services is reported as error -2, but the method carries on.
    if ( ConnectionResult.SUCCESS != geofenceSupportStatus ) {
      Log.warn(TAG, "inMarket Mobile-to-Mortar unable to start any geofencing services because "
              + "Google Play Services is not available.  Reason: \""
              + gApi.getErrorString(geofenceSupportStatus) + "\"");
      M2MError m2MError = new M2MError(-2, "GOOGLE PLAY SERVICES UNAVAILABLE");
      Log.forcedLogger.info("inmarket.M2M", "Error:"+m2MError.toJson().toString());
      State.getInstance().getListenerManager().onError(m2MError.toJson());

    }

    // warn about lack of Bluetooth LE support
    if ( (new M2MUtil(context)).isBeaconScanningEnabled() != Boolean.TRUE ) {
      Log.error(TAG,"inMarket Mobile-to-Mortar unable to start any iBeacon monitoring services " +
              "because BluetoothLE is unavailable");
      M2MError m2MError = new M2MError(-3, "BLE is Unavailable");
      Log.forcedLogger.info("inmarket.M2M", "Error:"+m2MError.toJson().toString());
      State.getInstance().getListenerManager().onError(m2MError.toJson());
    }

    // Hands over to onForeground or onBackground depending on whether the app is in the foreground
    // right now.
    if ( State.getInstance().isAppForeground(context) ) {
      onForeground(context);
    } else {
      onBackground(context);
    }
  }

  public static void stopBeaconScanning(Context context) {
      BeaconServiceControl.stopScanning(context);
  }

  public static void updateBeaconScanningState(Context context) {
    M2MUtil m2mUtil = new M2MUtil(context);
    M2MSvcConfig m2mSvcConfig = M2MSvcConfig.load(context);
    State state = State.getInstance();

    // Example: an app in the foreground with foreground scanning configured gives true even when
    // background scanning is off; an app in the background needs the background flag instead.
    boolean shouldScan =
            ( (true == state.isAppForeground(context)) && (true == m2mSvcConfig.isForeground()) ) ||
                    ( (true == state.isAppInBackground(context)) && (true == m2mSvcConfig.isBackground()) );

    boolean startBle =
            ( (true == m2mSvcConfig.isBeaconOptin()) && shouldScan );

    // Device support is checked last; any result other than Boolean.TRUE turns scanning off.
    startBle = m2mUtil.isBeaconScanningEnabled() == Boolean.TRUE && startBle;

    // The beacon service is initialised on both paths, before scanning is started or stopped.
    BeaconService.ensureInitialized(context.getApplicationContext());

    if ( true == startBle ) {
      Log.verbose(TAG, "updateBeaconScanningState() - starting beacon scanning due to init flags (may already be on)");
      startBeaconScanning(context.getApplicationContext());
    } else {
      Log.verbose(TAG, "updateBeaconScanningState() - stopping beacon scanning due to init flags (may already be off)");
      stopBeaconScanning(context.getApplicationContext());
    }
  }

  public static void updateServiceState(Context context) {
    Log.verbose(TAG, "updateServiceState() - " + "entered");
    // Stored as given; the callers in this class pass an application context.
    State.getInstance().setContext(context);

    if ( !M2MBeaconMonitor.hasLocationPermission() ) {
      Log.verbose(TAG, "updateServiceState() - " + "no location perm, so returning");
      return;
    }

    // minimum threshold for monitoring regions is to have an instance id and app uuid
    M2MSvcConfig m2mSvcConfig = M2MSvcConfig.load(context);
    if (null == m2mSvcConfig.getInstanceId() || null == m2mSvcConfig.getApplicationUuid()) {
      Log.verbose(TAG, "updateServiceState() - " + "M2M never started, so returning");
      return;
    }

    // When shouldRunM2M is false, only a debug line is logged, and scanning, location and push
    // restore are left as they are.
    if (M2MBeaconMonitor.shouldRunM2M()) {

      // Callbacks are registered and any saved push is restored before scanning is updated and the
      // location service is started.
      registerLifecycleCallbacks();
      restorePushNotification();
      updateBeaconScanningState(context);

      Log.verbose(TAG, "updateServiceState() - " + "START LOCATION FIX SERVICE FROM UPDATE");
        LocationManager.startService(context.getApplicationContext());
    }
    else{
      Log.forcedLogger.debug("inmarket.M2M", "ScanSense Running");
    }
  }

  /**
   * When the application targets Android O or later, a notification channel id must be set.
   * If none is set, this logs a warning so that the developer is aware of it.
   */
  public static void checkNotificationChannel(Context context){
    M2MSvcConfig m2MSvcConfig=M2MSvcConfig.load(context);
    // API level 26 is Android O; apps targeting a lower level are never warned.
    final boolean shouldCheckChannelName = context.getApplicationInfo().targetSdkVersion >= 26;

    // Only logs a warning; nothing here sets a channel.
    if(shouldCheckChannelName && m2MSvcConfig.getNotificationChannelId()==null){
      Log.forcedLogger.warn(TAG, "M2MBeaconMonitor.setNotificationChannelId() must be called when " +
              "targeting Android O and greater, in order to receive notifications on Android O devices");
    }
  }
}
