package com.nortafen.m2m.internal.data;

import android.content.Context;

import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Service configuration kept as one process-wide instance and persisted by Java serialization to a
 * file in the app cache dir. Because serialVersionUID is fixed, renaming a field silently drops
 * its saved value. A field added later comes back at its Java default (null, false, 0), not at the
 * initializer shown here.
 */
public class M2MSvcConfig implements Serializable, M2MConfig
{
	// Log tag
	@SuppressWarnings("unused")
	private static final transient String tag			= "inmarket." + M2MSvcConfig.class.getSimpleName();
	/**
	 * The canonical class name doubles as the cache file name, so moving or renaming this class
	 * also changes the file that load() looks for.
	 */
	private static final transient String cacheFileName = M2MSvcConfig.class.getCanonicalName();


	// the SerialVersionUID which is a long and should never be changed, changing it would destroy deserialization of existing objects
	public  static final long             serialVersionUID       = 20190110155200L;


	// config values for Init action
	private M2MSvcConfig             lastInitConfig             = null;
	private String                   applicationUuid            = null;
	private String                   publisherUserId            = null;

	private boolean                  beaconOptin                = true;
	private boolean                  foreground                 = true;
	private boolean                  background                 = true;

	private boolean                  didEverStart               = false;

	private int                      sessionTime                = 15;
	private int                      decisionInterval           = 5;
	private int						 iBeaconCooldown			= 60;
	private int						 feralBeaconCooldown		= 120;
	private int                      locationFeralCooldown      = 120;
	private boolean                  webviewDebugging           = false;
	private int                      locationLogInterval	    = 1200;

	/**
	 * The list elements must stay Serializable or save() cannot write this object.
	 */
	private List<String>             proximityUuids             = new LinkedList<>();
	private List<IBeacon>            beaconsList                = new LinkedList<>();
	private List<UserLocation>       locationsList              = new LinkedList<>();


	// config values for Init response
	private String                   instanceId                 = null;
	private String                   instanceIdSignature        = null;
	private int                      initInterval               = 600;
	private long                     server_time_offset         = 0;

	// config values for Monitor action
	private int                      monitorSessionTime         = 10;
	private int                      monitorSleepInterval       = 60;
	private int                      monitorMaxSleepInterval    = 180;
	private int                      monitorPercentageDecay     = 20;
	private int                      monitorExpireSeconds       = 30;

	private boolean                  scanSyncEnabled            = false;
	private int                      refreshLocationTimeout     = 4;
	/**
	 * Defaults to a framework star icon until setNotificationDrawableId is called.
	 */
	private int                      notificationDrawableId     = android.R.drawable.star_on;
	private String					 notificationChannelId 		= null;
	private boolean                  geofencingEnabled          = true;
	private int						 geofencingLocationFetchRetries =3;
	private boolean                  enableLocalPushes          = true;
	private boolean                  stopped                    = false;
	private boolean					 demoModeOn					= false;
	private boolean					 waitForReady               = false;
	private boolean					 moatEnabled                = false;
	private String					 adUrl						= null;
	private boolean						enableDebugLog 			=	false;

	private String                   strategyType               = "original";
	/**
	 * Generated once when a fresh instance is built. After that it is restored from the cache
	 * file, so it stays the same across restarts until that file is gone.
	 */
	private String					 notificationSecret			= UUID.randomUUID().toString();
	private boolean					 androidLScanningDisabled	= true;
	private boolean					 scheduledScanJobsEnabled	= false;
	private String					logRequestUrlRegex = "http[s]://(dt.adsafeprotected.com|px.moatads.com).*";

	/**
	 * A stream written before this field existed restores it as null, which load() uses to tell
	 * such files apart.
	 */
	private String					lastUpdatedVersion ="339";


	/**
	 * Returns the stored list itself, so changes made by the caller alter this config.
	 */
	public List<String> getDeviceLogTypes() {
		return deviceLogTypes;
	}

	private List<String> deviceLogTypes         =   new ArrayList<>();

	public String getLogRequestUrlRegex() {
		return logRequestUrlRegex;
	}

	public void setLogRequestUrlRegex(String logRequestUrlRegex) {
		this.logRequestUrlRegex = logRequestUrlRegex;
	}


	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	@Override
	public boolean isDemoModeOn() {
		return demoModeOn;
	}

	public void setDemoModeOn(boolean demoModeOn) {
		this.demoModeOn = demoModeOn;
	}

	@Override
	public boolean isWaitForReady() {
		return waitForReady;
	}

	public void setWaitForReady(boolean waitForReady) {
		this.waitForReady = waitForReady;
	}

	/** @return applicationUuid */
	public String getApplicationUuid () {
		return applicationUuid;
	}

	/**
	 * @param applicationUuid
	 *            The applicationUuid to set.
	 */
	public void setApplicationUuid (String applicationUuid) {
		this.applicationUuid = applicationUuid;
	}

	/** @return the publisherUserId */
	public String getPublisherUserId () {
		return publisherUserId;
	}

	/** @return whether user Opt-in for beacon scanning */
	public boolean isBeaconOptin () {
		return beaconOptin;
	}


	/** @return whether user wants location updates while application in foreground */
	public boolean isForeground () {
		return foreground;
	}


	/** @return whether user wants location updates while application in background */
	public boolean isBackground () {
		return background;
	}


	/** @return the notification drawable id */
	public int getNotificationDrawableId () {
		return notificationDrawableId;
	}


	/** @return the unique notification secret */
	public String getNotificationSecret () {
		return notificationSecret;
	}


	/** @return the amount number of seconds between session actions */
	public int getSessionTime () {
		return sessionTime;
	}

	/** @return the amount number of seconds between ferel actions */
	public int getFeralBeaconCooldown () {
		return feralBeaconCooldown;
	}

	/** @return the amount number of seconds between ibeacon(e.g. bc001) actions */
	public int getIBeaconCooldown () {
		return iBeaconCooldown;
	}


	/** @return the number of seconds between init actions */
	public int getInitInterval () {
		return initInterval;
	}


	/** @return the number of seconds between monitor session actions */
	public int getMonitorSessionTime () {
		return monitorSessionTime;
	}


	/** @return the number of seconds between monitor sleep actions */
	public int getMonitorSleepInterval () {
		return monitorSleepInterval;
	}


	/** @return the decay percent between 0 and 100 that can be applied on decisions such as times and cooldowns as scan sessions makes decisions */
	public int getMonitorPercentageDecay () {
		return monitorPercentageDecay;
	}


	/** @return the max number of seconds between monitor sleep actions */
	public int getMonitorMaxSleepInterval () {
		return monitorMaxSleepInterval;
	}


	/** @return whether synchronizing of the Bluetooth scans is enabled */
	public Boolean getScanSyncEnabled () {
		// Autoboxes the primitive field, so the result is never null.
		return scanSyncEnabled;
	}


	/** @return the list of proximity Uuids that we will monitor */
	public List<String> getProximityUuids () {
		// Returns the live list, not a copy.
		return proximityUuids;
	}


	/** @return the location log interval */
	public int getLocationLogInterval () {
		return locationLogInterval;
	}


	/** @return timeout value in seconds */
	public int getRefreshLocationTimeout () {
		return refreshLocationTimeout;
	}


	@Override
	public boolean isOptedInForGeofencing () {
		return geofencingEnabled;
	}

	public int getGeofencingLocationFetchRetries () {
		return geofencingLocationFetchRetries;
	}

	/** @return whether M2M will show local notifications/push for visits */
	@Override
	public boolean isOptedInForPush () {
		return enableLocalPushes;
	}

	public boolean isEnableDebugLog() {
		return enableDebugLog;
	}

	/**
	 * @param beaconOptin
	 *            the beaconOptin
	 * @return <code>this</code> {@link M2MSvcConfig} for call-chaining
	 */
	public M2MSvcConfig setBeaconOptin (boolean beaconOptin) {
		this.beaconOptin = beaconOptin;
		return this;
	}


	/**
	 * @param enable
	 *            to enable or disable foreground scans and location updates
	 * @return <code>this</code> {@link M2MSvcConfig} for call-chaining
	 */
	public M2MSvcConfig setForeground (boolean enable) {
		this.foreground = enable;
		return this;
	}


	/**
	 * @param background
	 *            the enable or disable the background set to this true by default.
	 * @return <code>this</code> {@link M2MSvcConfig} for call-chaining
	 */
	public M2MSvcConfig setBackground (boolean background) {
		this.background = background;
		return this;
	}


	/**
	 * Sets the seconds between session actions to this value.
	 *
	 * @param sessionTime
	 *            the sessionTime to set
	 * @return <code>this</code> {@link M2MSvcConfig} for call-chaining
	 */
	public M2MSvcConfig setSessionTime (int sessionTime) {
		this.sessionTime = sessionTime;
		return this;
	}

	/**
	 * Sets the ferel cooldown time.
	 *
	 * @param feralBeaconCooldown
	 *            the feralBeaconCooldown to set
	 */
	public void setFeralBeaconCooldown (int feralBeaconCooldown) {
		this.feralBeaconCooldown = feralBeaconCooldown;
	}



	public void setLocationLogInterval(int locationLogInterval) {
		this.locationLogInterval = locationLogInterval;
	}

	/**
	 * Sets the seconds between init actions to this value.
	 *
	 * @param initInterval
	 *            the initInterval to set
	 */
	public void setInitInterval (int initInterval) {
		this.initInterval = initInterval;
	}

	/**
	 * Sets the refresh location timeout.
	 *
	 * @param refreshLocationTimeout
	 *            the refreshLocationTimeout to set
	 */
	public void setRefreshLocationTimeout (int refreshLocationTimeout) {
		this.refreshLocationTimeout = refreshLocationTimeout;
	}


	/**
	 * The value is unboxed into a primitive field, so passing null throws NullPointerException.
	 */
	public void setScanSyncEnabled(Boolean addenchr) {
		this.scanSyncEnabled = addenchr;
	}

	public void setScheduledScanJobsEnabled(boolean scheduledScanJobsEnabled) {
		this.scheduledScanJobsEnabled = scheduledScanJobsEnabled;
	}

	/**
	 * Sets the number of Extra seconds since last decision should be added to sleep interval when making Extrapolation decisions.
	 *
	 * @param decisionInterval
	 *            the decisionInterval to set
	 * @return <code>this</code> {@link M2MSvcConfig} for call-chaining
	 */
	public M2MSvcConfig setDecisionInterval (int decisionInterval) {
		this.decisionInterval = decisionInterval;
		return this;
	}



	/**
	 * Sets the number of seconds between iBeacon cooldown time
	 *
	 * @param iBeaconCooldown
	 *            the iBeaconCooldown to set
	 * @return <code>this</code> {@link M2MSvcConfig} for call-chaining
	 */
	public M2MSvcConfig setIBeaconCooldown (int iBeaconCooldown) {
		this.iBeaconCooldown = iBeaconCooldown;
		return this;
	}

	/**
	 * Sets the instance id
	 *
	 * @param serviceUuid
	 *            the instance id to set
	 * @return <code>this</code> {@link M2MSvcConfig} for call-chaining
	 */
	public M2MSvcConfig setInstanceId (String serviceUuid) {
		this.instanceId = serviceUuid;
		return this;
	}


	public String getInstanceId () {
		return instanceId;
	}


	public M2MSvcConfig setInstanceIdSignature (String signature) {
		this.instanceIdSignature = signature;
		return this;
	}


	public String getInstanceIdSignature () {
		return instanceIdSignature;
	}


	/**
	 * Sets the seconds between monitor session actions to this value.
	 *
	 * @param monitorSessionTime
	 *            the monitorSessionTime to set
	 */
	public void setMonitorSessionTime (int monitorSessionTime) {
		this.monitorSessionTime = monitorSessionTime;
	}


	/**
	 * Sets the seconds between monitor sleep actions to this value.
	 *
	 * @param monitorSleepInterval
	 *            the monitorSleepInterval to set
	 */
	public void setMonitorSleepInterval (int monitorSleepInterval) {
		this.monitorSleepInterval = monitorSleepInterval;
	}


	/**
	 * Sets the seconds after which monitoring expires.
	 *
	 * @param monitorExpireSeconds
	 *            the monitorExpireSeconds to set
	 */
	public void setMonitorExpireSeconds (int monitorExpireSeconds) {
		this.monitorExpireSeconds = monitorExpireSeconds;
	}


	/**
	 * Sets the decay percent between 0 and 100 that can be applied on decisions such as times and cooldowns as scan sessions makes decisions
	 *
	 * @param monitorPercentageDecay
	 *            the monitorPercentageDecay to set
	 */
	public void setMonitorPercentageDecay (int monitorPercentageDecay) {
		this.monitorPercentageDecay = monitorPercentageDecay;
	}


	/**
	 * Sets the max seconds between monitor sleep actions to this value.
	 *
	 * @param monitorMaxSleepInterval
	 *            the monitorMaxSleepInterval to set
	 */
	public void setMonitorMaxSleepInterval (int monitorMaxSleepInterval) {
		this.monitorMaxSleepInterval = monitorMaxSleepInterval;
	}
	public void setGeofencingLocationFetchRetries(int geofencingLocationFetchRetries){
		this.geofencingLocationFetchRetries = geofencingLocationFetchRetries;
	}

	/**
	 * @param geofencingEnabled
	 *            whether to enable geofencing fuctionality
	 */
	public void setGeofencingEnabled (boolean geofencingEnabled) {
		this.geofencingEnabled = geofencingEnabled;
	}


	/**
	 * @param enableLocalPushes
	 *            whether to pop up local notifications for geofencing visits (on by default)
	 */
	public void setEnableLocalPushes (boolean enableLocalPushes) {
		this.enableLocalPushes = enableLocalPushes;
	}

	/**
	 * @param notificationDrawableId
	 *            the id of a drawable to use in notifications
	 */
	public void setNotificationDrawableId (int notificationDrawableId) {
		this.notificationDrawableId = notificationDrawableId;
	}

	/** Constructs a new instance */
	private M2MSvcConfig () {
	}

	/**
	 * Static, so it is never part of the serialized form; only load() assigns it.
	 */
	private static transient M2MSvcConfig instance=null;

	/**
	 * Returns null until load() has run in this process.
	 */
	public synchronized static M2MSvcConfig getInstance(){
		return instance;
	}

	/**
	 * Resolved against the application context so every caller uses the same cache dir. Android
	 * may clear that dir, after which load() falls back to defaults.
	 */
	private static File getCacheFile(Context context){
		File cacheDir = context.getApplicationContext().getCacheDir();
		return new File(cacheDir, cacheFileName);
	}

	/**
	 * Reads the file only on the first call; later calls return the same object even if the file
	 * has changed since. A missing file, or a read that yields anything other than an
	 * M2MSvcConfig, ends in a fresh default instance.
	 */
	public synchronized static M2MSvcConfig load(Context context) {


		if (instance==null) {
			File file = M2MSvcConfig.getCacheFile(context.getApplicationContext());
			if (file.exists()) {
				Object obj = IoUtil.readObjectFromFile(file);
				// instanceof is false for a null result, so a failed read leaves instance null
				// here.
				if (obj instanceof M2MSvcConfig) {
					instance = (M2MSvcConfig) obj;
				}

				if (instance != null){
					// A null version marks a file from before lastUpdatedVersion existed. Such
					// configs have the stop flag cleared and get stamped, but the change lives
					// only in memory until save() is called.
					if (instance.lastUpdatedVersion==null){
						Log.forcedLogger.info("inmarket.M2M", "does not have lastUpdatedVersion");
						// configs saved without a version get the stop flag cleared
						instance.setStopped(false);
						instance.lastUpdatedVersion = "339";
					}
					else{
						Log.forcedLogger.info("inmarket.M2M", "lastUpdatedVersion :"+instance.lastUpdatedVersion);
					}

				}
				else {
					Log.forcedLogger.info("inmarket.M2M", "Incompatible  M2MSvcConfig Class");
				}
			}
			// Covers both the missing file and rejected contents.
			if (instance==null) {
				instance = new M2MSvcConfig();
			}
		}
		return instance;
	}
	/**
	 * Save M2M service configuration to disk
	 *
	 * @param context
	 */
	public M2MSvcConfig save (Context context) {
		// Takes the same class lock as the static synchronized load() and getInstance(), so a
		// write cannot interleave with a first load.
		synchronized(M2MSvcConfig.class) {
			Log.forcedLogger.info("inmarket.M2M" , "Stop Flag is " + String.valueOf(stopped));
			// Writes this object, whichever instance it is, over the single shared cache file.
			IoUtil.writeObjectToFile(M2MSvcConfig.getCacheFile(context.getApplicationContext()), this);
			return this;
		}
	}

	public void tearDown(Context context) {

	}

	public void warmUp(Context context) {

	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setServerTimeOffset(long server_time_offset){
		this.server_time_offset = server_time_offset;
	}

	public long getServerTimeOffset(){
		return server_time_offset;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public void setDeviceLogTypes(List<String> deviceLogTypes) {
		// Stores the given reference as is; a null here is what getDeviceLogTypes will return.
		this.deviceLogTypes = deviceLogTypes;
	}


	public boolean isAndroidLScanningDisabled() {
		return androidLScanningDisabled;
	}

	public void setAndroidLScanningDisabled(boolean androidLScanningDisabled) {
		this.androidLScanningDisabled = androidLScanningDisabled;
	}

	public boolean getScheduledScanJobsEnabled() {
		return scheduledScanJobsEnabled;
	}
	public String getNotificationChannelId() {
		return notificationChannelId;
	}

	public void setNotificationChannelId(String notificationChannelId) {
		this.notificationChannelId = notificationChannelId;
	}

	public void setDidEverStart(boolean didEverStart) {
		this.didEverStart = didEverStart;
	}

	public void setEnableDebugLog(boolean enableDebugLog) {
		this.enableDebugLog = enableDebugLog;
	}

	public boolean isWebviewDebugging() {
		return webviewDebugging;
	}

	public void setWebviewDebugging(boolean webviewDebugging) {
		this.webviewDebugging = webviewDebugging;
	}

	public void setMoatEnabled(boolean moatEnabled) {

		this.moatEnabled = moatEnabled;
	}
}
