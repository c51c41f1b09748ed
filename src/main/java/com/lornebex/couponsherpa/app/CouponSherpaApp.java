package com.lornebex.couponsherpa.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListener;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.Type;
import com.talvato.android.quinoa.lib.Sense360;

import app.cache.BitmapCache;
import app.network.SetFavoriteTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class CouponSherpaApp extends MultiDexApplication {
    /**
     * Serves both as the extra key on change intents and as the first path segment of merchant
     * URIs, so the favorite filter's "/merchant_id" prefix matches every merchant.
     */
    private static final String FIELD_MERCHANT_ID = "merchant_id";

    private HashMap<String, String> merchantNames;

    /**
     * Set through setLocation; getLocation and getLastLocation both return this same value, which
     * is null until set.
     */
    private Location location;

    /**
     * Holds at most 10 drawables keyed by logo URL, because LruCache's default sizeOf counts each
     * entry as 1; it is created in onCreate and emptied on low memory and on trim.
     */
    private LruCache<String, Drawable> lruDrawables;

    /**
     * Created and started on first use by getRequestQueue, and shared with the ImageLoader.
     */
    private RequestQueue requestQueue;

    // Map of drawable by id
    private HashMap<String, Drawable> drawableCache;

    // image cache
    private DiskBasedCache diskCache;
    /**
     * Created on first use by getBitmapCache; onLowMemory evicts it and onTrimMemory trims it, and
     * both skip it when it was never created.
     */
    private BitmapCache bitmapCache;
    private ImageLoader imageLoader;

    /**
     * Supplies the mobile and online type strings; getMobileType and getOnlineType install a
     * default when it is still null.
     */
    private Type type;
    /**
     * Category lists per merchant type, set through setCategories; onLowMemory drops them to null,
     * and getCategories then returns null until they are set again.
     */
    private List<Category> mobileCategories;
    private List<Category> onlineCategories;
    private List<Category> localCategories;
    /**
     * In-memory favorite merchant ids. loadFavorites replaces it, FavoriteChangeListener changes
     * it, and commitFavorites writes it back as a JSON array under "favorites".
     */
    private Set<String> favorites;

    /**
     * The currently selected category for each type, chosen by the type string passed to
     * setCategory and getCategory.
     */
    private Category mobileCategory;
    private Category onlineCategory;
    private Category localCategory;

    private boolean enabled = true;

    public GoogleAnalytics analytics;
    public Tracker tracker;
    /**
     * Built once on the first sendScreenView call; maps known action keys to display names.
     */
    private Map<String, String> screenNames;

    /**
     * Reused across sendScreenView calls and cleared with setLength(0) rather than reallocated.
     */
    private StringBuilder screenNameBuilder;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds -1 until startSense360 stores the value that Sense360.start returns.
     */
    private int senseStatus = -1;

    /**
     * Merges the older lists "favorites", "favorites_mobile" and "favorites_online" into one set,
     * writes it back under "favorites" and removes the other two keys. A missing key reads as
     * "[]", and unparsable JSON is logged and treated as empty, so one bad list does not stop the
     * others. Example: ["1","2"], ["2"] and ["3"] become one array holding 1, 2 and 3 in HashSet
     * order.
     */
    private void consolidateFavorites() {
        Log.i("Coupon Sherpa", "Consolidating favorite stores...");
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> favorites = new HashSet<String>();

        // favorites
        String str = prefs.getString("favorites", "[]");
        JSONArray arr = null;
        try {
            arr = new JSONArray(str);
        } catch (JSONException exc) {
            Log.e("Coupon Sherpa", "Could not load favorites.");
            Log.e("Coupon Sherpa", exc.getMessage());
            arr = new JSONArray();
        }

        mergeFavorites(arr, favorites);

        // mobile favorites
        str = prefs.getString("favorites_mobile", "[]");
        try {
            arr = new JSONArray(str);
        } catch (JSONException exc) {
            Log.e("Coupon Sherpa", "Could not load mobile favorites.");
            Log.e("Coupon Sherpa", exc.getMessage());
            arr = new JSONArray();
        }

        mergeFavorites(arr, favorites);
        // online favorites
        str = prefs.getString("favorites_online", "[]");
        try {
            arr = new JSONArray(str);
        } catch (JSONException exc) {
            Log.e("Coupon Sherpa", "Could not load online favorites.");
            Log.e("Coupon Sherpa", exc.getMessage());
            arr = new JSONArray();
        }

        mergeFavorites(arr, favorites);

        // save consolidated favorites
        arr = new JSONArray(favorites);
        editor.putString("favorites", arr.toString());
        editor.remove("favorites_mobile");
        editor.remove("favorites_online");
        // apply updates the in-memory preferences at once, so loadFavorites, which runs later in
        // onCreate, already reads the merged list.
        editor.apply();
        Log.i("Coupon Sherpa", "... done.");
    }

    /**
     * Writes pending HTTP cache data to disk. Below API 14, or when no cache was installed, it
     * does nothing.
     */
    private void flushHttpCache() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache == null) {
            return;
        }
        cache.flush();
    }

    /**
     * Chooses where the HTTP and image disk caches live: the external cache dir only when it
     * exists and is not emulated, and the internal cache dir otherwise. On API 21+ the chosen
     * directory itself is checked. On API 11+ primary external storage is checked too, and if
     * either check reports emulated storage the caches go internal.
     */
    private File getCacheDirectory() {
        File extDir = getExternalCacheDir();

        final boolean extDirPresent = extDir != null;

        // if there is no external storage, or the external storage is emulated,
        // use app cache dir.
        return !extDirPresent ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageEmulated(extDir)) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated()) ?
                getCacheDir() : extDir;
    }

    /**
     * The flag is static, so it covers every activity; onActivityResumed and onActivityPaused set
     * it, and the beacon listener reads it.
     */
    public static boolean isForeground() {
        return foregroundActive;
    }

    /**
     * Deletes the internal cache directory and everything under it, and swallows any exception so
     * startup goes on. onCreate calls this first, so when getCacheDirectory also picks the
     * internal dir, the HTTP and image caches from the previous run are removed too.
     */
    private void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursive(dir);
        } catch (Exception exc) {
            // do nothing
        }
    }

    /**
     * Shared by the whole process; it stays false until an activity reports a resume.
     */
    private static boolean foregroundActive = false;

    /**
     * Acts on an engagement only while foregroundActive is true; while the app is in the
     * background the callback does nothing.
     */
    private M2MListener beaconListener = new M2MListener() {
        @Override
        public void engagementReceived() {
            if (CouponSherpaApp.isForeground()) {
                M2MBeaconMonitor.f();
            }
        }
    };

    /**
     * Merge a JSON array of favorites into a set of favorites without duplicates.
     *
     * @param favorites     a JSON array of favorite merchant Ids as strings
     * @param accumulator   a set of accumulated merchant Ids - the container to which the source
     *                      merchant Ids will be added is expected to have no duplicates
     */
    private void mergeFavorites(JSONArray favorites, Set<String> accumulator) {
        // A null array or accumulator leaves everything unchanged.
        if (favorites == null || accumulator == null) {
            return;
        }

        int length = favorites.length();
        for (int i = 0; i < length; i++) {
            String merchantId;
            try {
                // An element that cannot be read as a string is logged and skipped, and the loop
                // goes on with the next index.
                merchantId = favorites.getString(i);
            } catch (JSONException exc) {
                Log.w("Coupon Sherpa", exc.getMessage());
                continue;
            }

            Log.w("Coupon Sherpa", String.format("Consolidating %1$s", merchantId));
            // Set.add ignores an id that is already present, which is how duplicates across lists
            // disappear.
            accumulator.add(merchantId);
        }
    }

    /**
     * Deletes a file, or a directory after its children depth first, and returns true only when
     * everything was deleted. It stops at the first child that fails and leaves the rest in place.
     * A null or missing path returns false.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            // File.delete succeeds on a directory only once it is empty, which is why the children
            // go first.
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, child))) {
                    // Bail out if sub-directory deletion fails.
                    return false;
                }
            }

            // Delete the directory if we made it this far.
            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            // anything else probably doesn't exist or is not a file or dir
            return false;
        }
    }

    /**
     * The action names, scheme and authority below are shared by the change intents and both
     * filter builders. A filter matches only when the action, scheme, authority and path all line
     * up with the intent's data.
     */
    private static final String ACTION_WILL_CHANGE_FAVORITE = "WillChangeFavorite";
    private static final String ACTION_DID_CHANGE_FAVORITE = "DidChangeFavorite";
    private static final String SCHEME = "csa";
    private static final String AUTHORITY = "com.example.deals";

    /**
     * Build an intent filter for watching favorites changes for any merchant.
     * @return an initialized IntentFilter instance.
     */
    public static IntentFilter buildFavoriteIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WILL_CHANGE_FAVORITE);
        filter.addAction(ACTION_DID_CHANGE_FAVORITE);
        filter.addDataScheme(SCHEME);
        filter.addDataAuthority(AUTHORITY, null);
        merchantPath("*");
        filter.addDataPath("/merchant_id", PatternMatcher.PATTERN_PREFIX);

        return filter;
    }

    /**
     * Carries the merchant id, name and new favorite state as extras and the merchant URI as data;
     * the data is what lets receivers of either filter builder match it.
     */
    private static Intent buildDidChangeIntent(String merchantId, String name, boolean isFavorite) {
        Intent intent = new Intent(ACTION_DID_CHANGE_FAVORITE);
        intent.putExtra(FIELD_MERCHANT_ID, merchantId);
        intent.putExtra("name", name);
        intent.putExtra("isFavorite", isFavorite);
        Uri uri = merchantUri(merchantId);
        intent.setData(uri);

        return intent;
    }

    /**
     * Finds this process's name by matching its pid among the running app processes, and returns
     * null when no entry matches.
     */
    private String getCurrentProcessName(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    public static void onActivityResumed(Activity activity) {
        setForeground(true);
        if (isForeground()) {
            resumeBeaconMonitoring();
        }
    }

    public static void setForeground(boolean value) {
        CouponSherpaApp.foregroundActive = value;
    }

    public static void resumeBeaconMonitoring() {
        if (M2MBeaconMonitor.d()) {
            M2MBeaconMonitor.f();
        }
    }

    public static void onActivityPaused(Activity activity) {
        setForeground(false);
    }

    /**
     * Configures the M2M beacon monitor with the UUID string resource, the listener and the icon.
     * On API 26+ it then creates a high-importance notification channel and passes that channel's
     * id to the monitor. Notifications on API 26+ need an existing channel, so it is created at
     * startup; creating it again on later launches keeps any settings the user changed.
     */
    private void initInMarket() {
        String uuid = getString(R.string.cs__m2m__application_UUID);
        M2MBeaconMonitor.a(this, uuid , beaconListener);
        M2MBeaconMonitor.a(true);
        M2MBeaconMonitor.a(R.drawable.icon);

        // Create notification channel for Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // The channel id here must be the same string passed to M2MBeaconMonitor.b below.
            NotificationChannel mChannel = new NotificationChannel("inMarket Channel",
                    "inMarket Channel", NotificationManager.IMPORTANCE_HIGH);

            mChannel.setDescription("inMarket sdk notification channel");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel
                    .setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mNotificationManager.createNotificationChannel(mChannel);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            M2MBeaconMonitor.b("inMarket Channel");
        }

        if (M2MBeaconMonitor.a(this)) {
            M2MBeaconMonitor.g();
        }
    }

    /**
     * WebView.setDataDirectorySuffix has to run before any WebView is created in the process,
     * which is why onCreate calls this early. A process whose name differs from AUTHORITY gets
     * that name as its suffix, so two processes do not share one WebView data directory.
     */
    private void setWebViewDataDirectorySuffix() {
        // On P and above, give the WebView of any secondary process its own data directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(this);
            if (!AUTHORITY.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * Runs one-time upgrades keyed on the version code saved at the last launch, then saves the
     * current code so they do not repeat. A fresh install reads 0 and runs both steps. Example: an
     * upgrade from 20150 skips consolidation, since 20150 is not below 20100, but runs the
     * rate-count check, since it is at most 20201.
     */
    private void runVersionMigrations() {
        int previousVersion = getPreviousVersion();

        if (previousVersion < 20100) {
            consolidateFavorites();
        }

        if (previousVersion <= 20201) {
            // getInt throws ClassCastException when the stored value has another type. In that
            // case the count is reset to 3 and the GPS dialog is marked as shown.
            try {
                getRateAppVisitCount();
            }
            catch (ClassCastException ex) {
                resetRateAppCount();
                setGpsDialogPresented();
            }
        }

        setPreviousVersion();
    }


    /**
     * Example: "42" gives "/merchant_id/42".
     */
    private static String merchantPath(String merchantId) {
        return String.format("/%s/%s", FIELD_MERCHANT_ID, merchantId);
    }

    private static Uri merchantUri(String merchantId) {
        return new Uri.Builder().scheme(SCHEME).authority(AUTHORITY).path(merchantPath(merchantId)).build();
    }

    /**
     * Matches will-change and did-change intents for one merchant only, because the literal path
     * must equal that merchant's path exactly; a filter for "4" does not match "42".
     */
    public static IntentFilter buildMerchantIntentFilter(String merchantId) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WILL_CHANGE_FAVORITE);
        filter.addAction(ACTION_DID_CHANGE_FAVORITE);
        filter.addDataScheme(SCHEME);
        filter.addDataAuthority(AUTHORITY, null);
        filter.addDataPath(merchantPath(merchantId), PatternMatcher.PATTERN_LITERAL);

        return filter;
    }

    /**
     * Sent from FavoriteChangeListener.onStart before the task has a result, so it carries only
     * the merchant id and no new state.
     */
    private static Intent buildWillChangeIntent(String merchantId) {
        Intent intent = new Intent(ACTION_WILL_CHANGE_FAVORITE);
        intent.putExtra(FIELD_MERCHANT_ID, merchantId);
        Uri uri = merchantUri(merchantId);
        intent.setData(uri);

        return intent;
    }

    /**
     * Sizes the disk image cache as three full-screen ARGB_8888 images at 4 bytes per pixel.
     * Example: 1080 x 1920 = 2,073,600 pixels, x 4 = 8,294,400 bytes, x 3 = 24,883,200 bytes.
     */
    public int getImageCacheSize() {
        // get display dimensions
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // get total pixels
        int pixels = width * height;

        // request Argb8888 size
        int requestSize = pixels * 4;

        // allow for three times the request size
        int cacheSize = requestSize * 3;

        return cacheSize;
    }

    /// Indicates if the device has telephony capabilities.
    public boolean hasTelephony() {
        PackageManager manager = getPackageManager();
        boolean hasFeature = manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
                manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA) ||
                manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);

        return hasFeature;
    }

    /**
     * Increments the user's launch count.
     */
    public void incrementLaunchCount() {
        // With no stored count the default 0 is used, so the first call stores 1.
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int launchCount = prefs.getInt("launch_count", 0);
        editor.putInt("launch_count", ++launchCount);

        editor.apply();
    }

    public void incrementOfferVisitCount() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int count = prefs.getInt("offer_visitation_count", 0);
        editor.putInt("offer_visitation_count", ++count);

        editor.apply();
    }

    /**
     * Increments the visitation count by 3.
     */
    public void incrementRateAppCount() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The default 2 matches getRateAppVisitCount, so with nothing stored the first call stores
        // 5. FeedbackClickListener compares the counts for equality, so raising the threshold by 3
        // moves the next rate prompt three offer feedbacks later.
        int count = prefs.getInt("rate_app_visitation_count", 2);
        editor.putInt("rate_app_visitation_count", count + 3);

        editor.apply();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // Returns false when there is no active network or when it is not connected.
        boolean isConnected = activeNetInfo != null && activeNetInfo.isConnected();
        return isConnected;
    }

    /**
     * Replaces the in-memory set with the ids stored under "favorites". A missing key or bad JSON
     * gives an empty set, and unreadable elements are skipped. isFavorite, commitFavorites and
     * getFavoritesCopy use the set directly, so this has to run before them; onCreate calls it.
     */
    public void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);

        favorites = new HashSet<String>();

        String str = prefs.getString("favorites", "[]");

        JSONArray arr;
        try {
            arr = new JSONArray(str);
        } catch (JSONException exc) {
            Log.e("Coupon Sherpa", "Error loading favorites.");
            Log.e("Coupon Sherpa", exc.getMessage());

            arr = new JSONArray();
        }

        int count = arr.length();
        for (int i = 0; i < count; i++) {
            String merchantId;
            try {
                merchantId = (String) arr.get(i);
            } catch (JSONException exc) {
                Log.e("Coupon Sherpa", exc.getMessage());
                continue;
            }

            favorites.add(merchantId);
        }
    }

    public void recordBigAdTime() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored in wall-clock milliseconds, the unit isBigAdDue compares against.
        editor.putLong("last_big_ad", System.currentTimeMillis());

        editor.apply();
    }

    public void openMarketPage() {
        String name = "com.example.deals";
        Uri uri = Uri.parse("market://details?id=" + name);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from the application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens a chooser for an email to the feedback address, with the subject built from a format
     * resource and the version name, and the body from a string resource.
     */
    public void sendFeedbackEmail() {
        Resources res = getResources();

        // required feedback e-mail address
        String emailAddress = res.getString(R.string.feedback_address);

        int subjectFormatId = R.string.cs__main__feedback_subject_format;
        String subjectFormat = res.getString(subjectFormatId);

        String versionName = getVersionName();
        String subject = String.format(Locale.US, subjectFormat, versionName);

        int messageId = R.string.cs__main__feedback_message;
        String body = getString(messageId);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward email apps.
        intent.setType("message/rfc822");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        String title = "Send email...";
        Intent chooserIntent = Intent.createChooser(intent, title);

        // NEW_TASK is needed here for the same reason as in openMarketPage: the start comes from a
        // non-activity context.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(chooserIntent);
    }

    /**
     * Resets the number of visits since the last "Rate this app" dialog presentation to 3.
     */
    public void resetRateAppCount() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The value 3 is above the default 2 that getRateAppVisitCount returns.
        // runVersionMigrations also calls this to replace a stored value of the wrong type.
        editor.putInt("rate_app_visitation_count", 3);

        editor.apply();
    }

    public void recordCacheClear() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores wall-clock time in nanoseconds, which survives a reboot. isCacheClearDue subtracts
        // this from the same clock.
        editor.putLong("last_cache_clear", System.currentTimeMillis() * 1000000L);

        editor.apply();
    }

    public synchronized void setGcmRegisteredVersion() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the current version code so that a later read of getGcmRegisteredVersion can be
        // compared with it.
        editor.putInt("gcm_registered_version", getVersionCode());

        editor.apply();
    }

    public void setGpsDialogPresented() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gps_dialog_presented", true);

        editor.apply();
    }

    public void setPreviousVersion() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // runVersionMigrations calls this last, so the next launch skips migrations that have
        // already run.
        editor.putInt("previous_version", getVersionCode());

        editor.apply();
    }

    /**
     * Installs a 4 MB (4,194,304 byte) HttpResponseCache in a "cs" folder under getCacheDirectory.
     * A failure is logged and the app runs without the cache.
     */
    public void installHttpCache() {
        try {
            File dir = getCacheDirectory();
            File cacheDir = new File(dir, "cs");
            int size = 4 * 1024 * 1024;
            HttpResponseCache cache = HttpResponseCache.install(cacheDir, size);
            if (cache != null) {
                String str = "Using HTTP cache at \"%s\".";
                str = String.format(Locale.US, str, cacheDir.getAbsolutePath());
                Log.i("Coupon Sherpa", str);
            }
        } catch (IOException exc) {
            Log.e("Coupon Sherpa", "HTTP response cache installation failed.");
            String str = exc.getMessage();
            if (str != null) {
                Log.e("Coupon Sherpa", str);
            }
        }
    }

    // five days in nanoseconds
    static final long FIVE_DAYS_NANOS = 1000L * 60L * 60L * 24L * 5L * 1000000L;

    /**
     * With nothing recorded, lastClear is 0, so elapsed is the whole current time and a clear is
     * due. Both sides scale currentTimeMillis by 1,000,000, so a clear four days ago gives about
     * 345,600,000,000,000 and returns false.
     */
    public boolean isCacheClearDue() {
        long now = System.currentTimeMillis() * 1000000L;
        long lastClear = getLastCacheClear();
        long elapsed = now - lastClear;
        return elapsed >= FIVE_DAYS_NANOS;
    }

    /**
     * The ad period from AppSettings is in minutes. Example: 30 minutes is 1,800,000 ms, and the
     * result is true only once more than that has passed since recordBigAdTime. With no record the
     * time since 0 is huge, so an ad is due.
     */
    public boolean isBigAdDue() {
        AppSettings settings = AppSettings.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        long lastBigAd = prefs.getLong("last_big_ad", 0);
        long periodMinutes = settings.getAdPeriod();
        long periodMillis = 1000L * 60 * periodMinutes;
        long millisSince = System.currentTimeMillis() - lastBigAd;
        return millisSince > periodMillis;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * tracker stays null until this runs, and sendScreenView, sendScreenName and
     * sendEventWithValue call it directly; onCreate calls this during startup.
     */
    public void startAnalytics() {
        analytics = GoogleAnalytics.getInstance(this);
        int id = R.xml.analytics;
        tracker = analytics.newTracker(id);
        Log.i("Coupon Sherpa", "Google Analytics Started");
    }

    public void startSense360() {
        senseStatus = Sense360.start(this, false);
    }

    public void trimImageMemory() {
        // Skipped when getBitmapCache was never called.
        if (bitmapCache != null) {
            // trim to 1 MB
            bitmapCache.trimToSize(1024 * 1024);
        }
    }

    /**
     * Maps a type string to its list: the current mobile type, the current online type or the
     * literal "local". Any other string throws IllegalArgumentException, and a null type throws
     * NullPointerException from equals. The comparison with getMobileType comes first and may
     * install the default Type.
     */
    public List<Category> getCategories(String type) {
        if (type.equals(getMobileType())) {
            return mobileCategories;
        }

        if (type.equals(getOnlineType())) {
            return onlineCategories;
        }

        if (type.equals("local")) {
            return localCategories;
        }

        String format = "Unkown merchant (or category) type %1$s.";
        String message = String.format(format, type);

        throw new IllegalArgumentException(message);
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    public void showRateDialog(Activity parent) {
        // Builds a dialog whose custom view holds the message and a list of rate options.
        Resources res = parent.getResources();
        // use rate options, not feedback options
        String[] options = res.getStringArray(R.array.feedback_rate_options);
        LayoutInflater inflater = LayoutInflater.from(parent);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent);
        LinearLayout rootView = (LinearLayout)inflater.inflate(
                R.layout.cs__feedback__request_dialog__layout, null);
        TextView textView = (TextView) rootView.findViewById(R.id.text_view);
        ListView listView = (ListView) rootView.findViewById(R.id.list_view);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent,
                R.layout.cs__feedback__offer_response__item, options);
        ListItemClickHandler itemListener = new ListItemClickHandler();

        textView.setText(R.string.feedback_rate_long);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemListener);
        dialogBuilder.setIcon(R.drawable.icon);
        dialogBuilder.setTitle(R.string.feedback_rate);
        dialogBuilder.setView(rootView);
        AlertDialog dialog = dialogBuilder.create();

        // The handler gets the dialog and activity after create and before show, so both are set
        // when the first click arrives and any row can dismiss the dialog and finish the activity.
        itemListener.setActivity(parent);
        itemListener.setDialog(dialog);
        dialog.show();
    }

    public void showDidItWorkDialog(Activity parent, Offer offer) {
        // Without a network the parent activity finishes at once and no feedback is asked for.
        if (!isNetworkConnected()) {
            parent.finish();
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent);
        dialogBuilder.setIcon(R.drawable.icon);
        dialogBuilder.setTitle(R.string.feedback_did_it_work);
        Resources res = getResources();
        String[] options = res.getStringArray(R.array.feedback_did_it_work_options);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent,
                R.layout.cs__feedback__offer_response__item, options);

        // The listener receives the tapped row index as which and maps it to an outcome.
        DialogInterface.OnClickListener listener = new FeedbackClickListener(this, offer, parent);

        dialogBuilder.setAdapter(adapter, listener);
        dialogBuilder.show();
    }

    public void setLocation(Location value) {
        location = value;
    }

    public void setType(Type value) {
        type = value;
    }

    public void putDrawable(String logoUrl, Drawable drawable) {
        // LruCache rejects null keys and values with NullPointerException, so bad arguments are
        // logged and dropped here.
        if (logoUrl == null || drawable == null) {
            String format = "Invalid argument(s): key:%1$s, drawable:%2$s.";
            String message = String.format(format, logoUrl, drawable);
            Log.e("Coupon Sherpa", message);
            return;
        }

        lruDrawables.put(logoUrl, drawable);
    }

    public void setCategory(String type, Category category) {
        // Uses the same type matching as getCategories. An unknown type throws and leaves all
        // three selections unchanged.
        if (type.equals(getMobileType()))
            mobileCategory = category;
        else if (type.equals(getOnlineType()))
            onlineCategory = category;
        else if (type.equals("local"))
            localCategory = category;
        else {
            String format = "Unkown merchant type %1$s.";
            String message = String.format(format, type);

            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Sent as a screen view rather than an event hit: the name becomes "category - action", with
     * the action mapped through screenNames when it is a known key.
     */
    public void sendEvent(String category, String action) {
        sendScreenView(category, action, null, null, null);
    }

    /**
     * Unlike sendEvent, this sends a real event hit with a label and a numeric value.
     */
    public void sendEventWithValue(String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        builder.setValue(value);
        Map<String, String> params = builder.build();

        tracker.send(params);
    }

    /**
     * Opens a chooser for a plain-text share. A null title falls back to the share_offer_title
     * string, and a null recipient leaves EXTRA_EMAIL out.
     */
    public void shareOffer(String recipient, String subject, String body, String title) {
        Resources res = getResources();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        if (title == null) {
            title = res.getString(R.string.share_offer_title);
        }

        if (recipient != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent selectionIntent = Intent.createChooser(intent, title);

        selectionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(selectionIntent);
    }

    /**
     * Joins the non-null parts with " - " in the order category, action, label, type, store.
     * Example: ("Browse", "local", null, null, "Store A") gives "Browse - Local - Store A". A null
     * category throws.
     */
    public void sendScreenView(String category, String action, String label, String type,
                               String store) {
        if (category == null)
            throw new IllegalArgumentException("Screen name is required");

        if (screenNameBuilder == null)
            screenNameBuilder = new StringBuilder();
        else
            screenNameBuilder.setLength(0);

        screenNameBuilder.append(category);

        // Built once, with the type strings in effect at the first call, so its keys reflect the
        // Type at that moment.
        if (screenNames == null) {
            screenNames = new HashMap<String, String>(4);
            screenNames.put("top_offer", "Top Offer");
            screenNames.put(getMobileType(), "In Store");
            screenNames.put("local", "Local");
            screenNames.put(getOnlineType(), "Online");
        }

        if (action != null) {
            screenNameBuilder.append(" - ");

            if (screenNames.containsKey(action))
                screenNameBuilder.append(screenNames.get(action));
            else
                screenNameBuilder.append(action);
        }

        if (label != null) {
            screenNameBuilder.append(" - ");
            screenNameBuilder.append(label);
        }

        if (type != null) {
            screenNameBuilder.append(" - ");
            screenNameBuilder.append(type);
        }

        if (store != null) {
            screenNameBuilder.append(" - ");
            screenNameBuilder.append(store);
        }

        String screenName = screenNameBuilder.toString();

        // set screen name
        tracker.setScreenName(screenName);

        // send view
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void setCategories(String type, List<Category> value) {
        // assign based on the specified store type
        if (type.equals(getMobileType()))
            mobileCategories = value;
        else if (type.equals(getOnlineType()))
            onlineCategories = value;
        else if (type.equals("local"))
            localCategories = value;
        else {
            String format = "Unkown merchant (or category) type %1$s.";
            String message = String.format(format, type);

            throw new IllegalArgumentException(message);
        }
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean hasPhoneNumber() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        int type = manager.getPhoneType();
        String number = null;

        // the phone number is only read when the permission has been granted
        String perm = Manifest.permission.READ_PHONE_NUMBERS;
        int responseCode = ContextCompat.checkSelfPermission(this, perm);

        if (responseCode == PackageManager.PERMISSION_GRANTED) {
            number = manager.getLine1Number();
        }

        return (type != TelephonyManager.PHONE_TYPE_NONE) && (number != null);
    }

    public Drawable getDrawable(String key) {
        // LruCache.get throws on a null key, so a null key returns null here instead.
        if (key == null)
            return null;

        Drawable drawable = lruDrawables.get(key);
        return drawable;
    }

    public void clearDrawables() {
        lruDrawables.evictAll();
    }

    public void setDrawableCache(String id, Drawable drawable) {
        // must explicitly remove mapping...
        if (drawable == null && drawableCache.containsKey(id)) {
            // Removing the entry keeps containsKey false for an id whose drawable was cleared.
            drawableCache.remove(id);
            return;
        }

        drawableCache.put(id, drawable);
    }

    /**
     * Picks unsubscribe or subscribe from the in-memory set and runs SetFavoriteTask on the thread
     * pool, so several toggles can run at the same time. The set is not changed here;
     * FavoriteChangeListener updates it, saves it and broadcasts when the task reports a result.
     */
    public void toggleFavorite(String merchantId, String merchantName) {
        SetFavoriteTask.FavoriteAction action = isFavorite(merchantId) ?
                SetFavoriteTask.FavoriteAction.unsubscribe : SetFavoriteTask.FavoriteAction.subscribe;
        FavoriteChangeListener listener = new FavoriteChangeListener();
        SetFavoriteTask task = new SetFavoriteTask(merchantId, merchantName, action, getAndroidId(),
                getVersionName());
        task.setListener(listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Cuts errorMessage so that the label, the message and the 5 characters of quotes and comma
     * fit in 500. Example: a 20-character label leaves 475, so a 1000-character message becomes
     * 475 characters and the output is 500. The label must be at most 495 characters; otherwise
     * the length is negative and substring throws.
     */
    public void logFeaturedError(String merchantId, String label, String errorMessage, long value) {
        int maxSize = 500;
        int available = maxSize - label.length() - 5;
        int finalSize = Math.min(available, errorMessage.length());
        errorMessage = errorMessage.substring(0, finalSize);

        String format = "\"%s\",\"%s\"";
        String output = String.format(format, label, errorMessage);

        Log.e("Featured", output);

        sendEventWithValue("Error", merchantId, output, value);
    }

    public Category getCategory(String type) {
        // return based on the specified type
        if (type.equals(getMobileType()))
            return mobileCategory;

        if (type.equals(getOnlineType()))
            return onlineCategory;

        if (type.equals("local"))
            return localCategory;

        String format = "Unkown merchant type %1$s.";
        String message = String.format(format, type);

        throw new IllegalArgumentException(message);
    }

    public void clearDrawableCache() {
        drawableCache.clear();
    }

    /**
     * Index 0 of cs__app__types names the mobile type and index 1 the online type. "local" and any
     * other type return null.
     */
    public String getTypeName(String type) {
        Resources res = getResources();
        String[] names = res.getStringArray(R.array.cs__app__types);

        if (type.equals(getMobileType()))
            return names[0];

        if (type.equals(getOnlineType()))
            return names[1];

        return null;
    }

    /**
     * Writes the whole in-memory set as one JSON array, replacing the stored list.
     */
    public void commitFavorites() {
        Log.d("Coupon Sherpa", "commit favorites");
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String arrayString = new JSONArray(favorites).toString();
        editor.putString("favorites", arrayString);
        Log.v("Coupon Sherpa", String.format("favorites: %s", arrayString));
        editor.apply();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Reads only the in-memory set, which loadFavorites builds in onCreate.
     */
    public boolean isFavorite(String merchantId) {
        Log.d("Coupon Sherpa", String.format("isFavorite: %1$s", merchantId));
        return favorites.contains(merchantId);
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }

    public void sendScreenName(String screenName) {
        if (screenName == null)
            throw new IllegalArgumentException("Screen name is required");

        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Returns a separate HashSet, so callers can change it without touching the app's set.
     */
    public Set<String> getFavoritesCopy() {
        Set<String> copy = new HashSet<String>(favorites);

        return copy;
    }

    public synchronized void setGcmRegistrationId(String value) {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_registration_id", value);

        editor.apply();
    }

    public synchronized int getGcmRegisteredVersion() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        // Returns Integer.MIN_VALUE when nothing is stored, a value no real version code equals.
        int version = prefs.getInt("gcm_registered_version", Integer.MIN_VALUE);

        return version;
    }

    public synchronized String getGcmRegistrationId() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        String id = prefs.getString("gcm_registration_id", "");

        return id;
    }

    public boolean isGpsDialogPresented() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        boolean hasPresented = prefs.getBoolean("gps_dialog_presented", false);

        return hasPresented;
    }

    public BitmapCache getBitmapCache() {
        // Created on first use with BitmapCache's default size; onLowMemory and onTrimMemory act
        // on it only after this has run.
        if (bitmapCache == null) {
            int size = BitmapCache.getDefaultCacheSize();
            bitmapCache = new BitmapCache(size);
        }

        return bitmapCache;
    }

    public ImageLoader getImageLoader() {
        // Shares the request queue and the bitmap cache, creating either one on first use.
        if (imageLoader == null) {
            RequestQueue queue = getRequestQueue();
            BitmapCache cache = getBitmapCache();
            imageLoader = new ImageLoader(queue, cache);
        }

        return imageLoader;
    }

    public Location getLastLocation() {
        return location;
    }

    public long getLastCacheClear() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        long lastClear = prefs.getLong("last_cache_clear", 0);
        return lastClear;
    }

    public int getLaunchCount() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        int launchCount = prefs.getInt("launch_count", 0);

        return launchCount;
    }

    /**
     * Order matters here. The cache wipe runs before the HTTP cache is installed, the WebView
     * suffix is set before any WebView exists, and migrations run before loadFavorites so the
     * consolidated favorites are what gets read.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        clearCache(this);
        setWebViewDataDirectorySuffix();
        installHttpCache();
        FirebaseApp.initializeApp(this);
        runVersionMigrations();

        Resources res = getResources();
        String version = getVersionName();
        String welcome = res.getString(R.string.welcome_format);
        welcome = String.format(welcome, version);

        Log.i("Coupon Sherpa", welcome);

        String copyright = res.getString(R.string.copyright);
        Log.i("Coupon Sherpa", copyright);

        String message = String.format(Locale.US, "Using Android %1$d",  Build.VERSION.SDK_INT);

        Log.i("Coupon Sherpa", message);
        PackageManager manager = getPackageManager();

        // Stays -1 when Google Play Services is not installed.
        int playServicesVersion = -1;
        try {
            PackageInfo info = manager.getPackageInfo("com.google.android.gms", 0);
            playServicesVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException exc) {
            Log.e("Coupon Sherpa", "Unknown Google Play Services version!");
            Log.e("Coupon Sherpa", exc.getMessage());
        }

        message = "Using Google Play Services version %d";
        message = String.format(Locale.US, message, playServicesVersion);

        Log.i("Coupon Sherpa", message);

        AppSettings.getInstance(this);
        startAnalytics();
        MobileAds.initialize(this);

        loadFavorites();
        drawableCache = new HashMap<String, Drawable>();

        // initialize image caching members
        lruDrawables = new LruCache<String, Drawable>(10);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        initInMarket();
        startSense360();
    }

    /**
     * Drops every in-memory cache this class holds (drawables, bitmaps and the three category
     * lists, which read back as null until setCategories runs again), then flushes the HTTP cache
     * to disk.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        clearDrawables();
        clearDrawableCache();

        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }

        if (localCategories != null)
            localCategories = null;

        if (mobileCategories != null)
            mobileCategories = null;

        if (onlineCategories != null)
            onlineCategories = null;

        if (merchantNames != null)
            merchantNames.clear();

        flushHttpCache();
    }

    /**
     * At any trim level, both drawable caches are emptied and the bitmap cache is cut to 1 MB; the
     * category lists are kept.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        clearDrawables();
        clearDrawableCache();
        trimImageMemory();
    }

    public String getMobileType() {
        // With no Type set, a default Type is created and kept, so later calls here and in
        // getOnlineType use it without logging again.
        if (type == null) {
            Log.e("Coupon Sherpa", "Error! No type has been set. Using default.");
            type = new Type("online", "mobile");
        }

        return type.getMobile_type();
    }

    public int getOfferVisitCount() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        int launchCount = prefs.getInt("offer_visitation_count", 0);

        return launchCount;
    }

    public String getOnlineType() {
        if (type == null) {
            Log.e("Coupon Sherpa", "Error! No type has been set. Using default.");
            type = new Type("online", "mobile");
        }

        return type.getOnline_type();
    }

    public int getPreviousVersion() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        int previousVersion = prefs.getInt("previous_version", 0);

        return previousVersion;
    }

    public int getRateAppVisitCount() {
        SharedPreferences prefs = getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE);
        // The default 2 is the first threshold, so with nothing stored the rate dialog follows the
        // second offer feedback.
        int count = prefs.getInt("rate_app_visitation_count", 2);

        return count;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use with the disk cache and a HurlStack network, and started at once so
        // that requests added later are dispatched.
        if (requestQueue == null) {
            diskCache = createDiskCache();
            HttpStack stack = new HurlStack();
            BasicNetwork network = new BasicNetwork(stack);

            requestQueue = new RequestQueue(diskCache, network);
            requestQueue.start();
        }

        return requestQueue;
    }

    public int getSenseStatus() {
        return senseStatus;
    }

    public String[] getTypes() {
        String mobileType = getMobileType();
        String onlineType = getOnlineType();
        String[] types = new String[] { mobileType, onlineType };

        return types;
    }

    public synchronized int getVersionCode() {
        PackageManager manager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException noNameExc) {
            Log.e("Coupon Sherpa", noNameExc.getMessage());
        }

        // Falls back to a fixed code, with a warning, when the package info cannot be read.
        if (packageInfo == null) {
            Log.w("Coupon Sherpa", "Could not get package info!");
            return 30006;
        }

        return packageInfo.versionCode;
    }

    /**
     * Get the version name from the app's package info.
     * @return the version name, or null if it could not be retrieved
     */
    public synchronized String getVersionName() {
        String versionName = null;

        try {
            PackageManager manager = getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException noNameExc) {
            Log.e("Coupon Sherpa", "Could not retrieve version name!!!");
        }

        return versionName;
    }

    public DiskBasedCache createDiskCache() {
        // The cache is kept in diskCache, so getRequestQueue and direct callers share one cache in
        // "CouponSherpaCache", sized by getImageCacheSize.
        if (diskCache == null) {
            File cacheDir = getCacheDirectory();
            File imageCacheDir = new File(cacheDir, "CouponSherpaCache");
            int cacheSize = getImageCacheSize();

            String message = "Image cache: %1$d bytes at %2$s.";
            message = String.format(Locale.US, message, cacheSize, imageCacheDir.getAbsolutePath());
            Log.i("Coupon Sherpa", message);

            diskCache = new DiskBasedCache(imageCacheDir, cacheSize);
        }

        return diskCache;
    }

    /**
     * Handles taps in the rate dialog: row 0 opens the store page, row 1 raises the rate threshold
     * by 3, and any row dismisses the dialog and finishes the activity. setActivity and setDialog
     * must be called before a click arrives.
     */
    @SuppressWarnings("deprecation")
    private class ListItemClickHandler implements AdapterView.OnItemClickListener {
        private Activity activity;
        private AlertDialog dialog;

        public void setActivity(Activity value) {
            activity = value;
        }

        public void setDialog(AlertDialog value) {
            dialog = value;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String message = String.format(Locale.US, "Clicked %1$d", position);
            Log.i("Coupon Sherpa", message);

            switch (position) {
                case 0:
                    openMarketPage();
                    break;
                case 1:
                    incrementRateAppCount();
                    break;
            }

            dialog.dismiss();
            activity.finish();
        }
    }

    /**
     * Connects SetFavoriteTask to the rest of the app. Before the request it broadcasts a
     * will-change; on a result it updates the favorites set, saves it and broadcasts a did-change
     * with the new state. Broadcasts go through LocalBroadcastManager, so only receivers in this
     * app that use the filters above get them.
     */
    private class FavoriteChangeListener implements SetFavoriteTask.Listener {
        @Override
        public void onStart(String merchantId) {
            Intent intent = buildWillChangeIntent(merchantId);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onResult(String merchantId, String name, boolean isFavorite) {
            Set<String> favorites = CouponSherpaApp.this.favorites;
            if (isFavorite) {
                favorites.add(merchantId);
            } else {
                favorites.remove(merchantId);
            }

            // Saved before broadcasting, so the stored list already matches the new state when
            // receivers run.
            commitFavorites();

            Intent intent = buildDidChangeIntent(merchantId, name, isFavorite);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
