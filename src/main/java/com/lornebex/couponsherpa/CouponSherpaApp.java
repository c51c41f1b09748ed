package com.lornebex.couponsherpa;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Application-wide holder for the session's browsing state, the offer and image caches, and
 * favorites stored in the "CouponSherpa" preferences.
 */
public class CouponSherpaApp extends Application {
	public static final String tag = "CouponSherpaApp";

	/* This controls how long entries in the offer cache are valid. */
	public static final long cacheObjectTimeLimit = (long)5.0*60*1000000000;
	
	/* Control the size of the coupon logo image cache. */
	private static final int couponImageCacheSize = (1024*1024);
	
	public static final String BASE_URL = "http://www.app-host.example/m/android.php";
	public static final String APP_MAJOR = "2";
	public static final String APP_MINOR = "0";
	public static final String APP_BUILD = "6";
	
	public final String GA_CODE = "UA-00000000-0";
	final boolean release = true;
	
	public GoogleAnalytics analytics;
	
	public EasyTracker tracker;
	
	/* This variable stores which category of offers the
	 * user is currently browsing. */
	private Type type;
		
	/* This Map holds Store objects of type mobile. */
	private Map<String, Store> mobileStores;
	
	/* This Map holds Store objects of type online. */
	private Map<String, Store> onlineStores;
	
	/* This Map holds Offer objects that are currently
	 * featured. It maps strings to lists of offers. */
	private Map<String, List<Offer>> featuredOffers;
		
	/* Caches the complete list of Category objects available
	 * for browsing offers. */
	private List<Category> categoriesMobile;
	private List<Category> categoriesOnline;
	
	/* Caches the Category object of the user's
	 * currently selected category. */
	private Category mobileSelectedCategory;
	private Category onlineSelectedCategory;
	
	/* Caches a Map of type strings to the search term
	 * originally requested. */
	private HashMap<String, String> searchTerms;
	
	/* Caches single Offer objects with a timestamp. */
	private Map<String, OfferCacheEntry> storeOfferCache;
	
	/* Caches lists of Offer objects with a timestamp. */
	private Map<String, OfferListCacheEntry> offerListCache;
	
	// Lists of merchant ids that users have marked as favorites.
	private List<String> favoritesMobile;
	private List<String> favoritesOnline;
	
	/* Store key and a requested Drawable value. */
	private HashMap<String, Drawable> categoryDrawableCache;
	
	// Size-limited cache of coupon logo images held in memory.
	private LruCache<String, Drawable> couponImageCache;
	
	private Map<String, ListViewState> listViewStateCache;
	
	//
	// methods _____________________________________________________________________________________
	//
	
	public final String getVersion() {
		// Only the major part is returned, so the version shown is "2", not "2.0.6".
		return String.format("%s", APP_MAJOR);
	}
	
	public boolean isRelease() {
		return release;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		/* Print copyright info to logcat. */
		Resources r = this.getResources();
		MyLog.i( String.format(r.getString(R.string.welcome_format), getVersion()) );
		MyLog.i( r.getString(R.string.copyright) );
		
		/* Start Google Analytics. */
		this.startGA();
		
		/* Load any saved preference data.*/
		loadFavorites();
		
		categoryDrawableCache = new HashMap<String, Drawable>();
		// Bitmap drawables are sized by their pixel bytes, so this limit is 1,048,576 bytes; other
		// drawables count as 1.
		couponImageCache = new LruCache<String, Drawable>(couponImageCacheSize) {
			@Override
			protected int sizeOf(String key, Drawable value) {
				if(value instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)value).getBitmap();
					if(bitmap != null) {
						return bitmap.getRowBytes() * bitmap.getHeight();
					}
				}
				return 1;
			}
		};
	}
	
	/**
	 * Start Google Analytics tracker.
	 */
	public void startGA() {
		analytics = GoogleAnalytics.getInstance(this);
		
		// With dry run off, hits are really sent.
		analytics.setDryRun(false);
		
		/* print this to logcat */
		MyLog.i("Google Analytics Started");
	}
	
	/**
	 * Set the the type of category of offers
	 * the user is currently browsing.
	 * 
	 * @param t
	 */
	public void setType(Type t) {
		type = t;
	}
	
	public String getOnlineType() {
		// A missing Type is replaced by an "online"/"mobile" default that stays set, so every
		// type-keyed method below still works before setType is called.
		if(type == null) {
			MyLog.e("Error! No type has been set. Using default.");
			type = new Type("online", "mobile");
		}
		return type.getOnline_type();
	}
	
	public String getMobileType() {
		if(type == null) {
			MyLog.e("Error! No type has been set. Using default.");
			type = new Type("online", "mobile");
		}
		return type.getMobile_type();
	}

	/**
	 * Sets a Map<String,Store> data structure used to
	 * store Store objects of a type.
	 * 
	 * @param type the Type of the given Map<String,Store>
	 * @param m the Map<String,Store> to use
	 */
	public void setStoreMap(String type, Map<String,Store> m) {
		// Every type-keyed method checks the mobile type before the online type, so if both type
		// strings were equal the mobile slot would always win. A null type string throws
		// NullPointerException, and an unknown one throws IllegalArgumentException.
		if( type.equals(getMobileType()) ) {
			mobileStores = m;
		}else if( type.equals(getOnlineType()) ) {
			onlineStores = m;
		}else {
			String message = String.format("Unkown merchant type %1$s.", type);
			throw new IllegalArgumentException(message);
		}
	}
	
	public Map<String,Store> getStoreMap(String t) {
		if( t.equals(getMobileType()) ) {
			return mobileStores;
		}else if(t.equals(getOnlineType()) ) {
			return onlineStores;
		}else {
			String message = String.format("Unkown merchant type %1$s.", t);
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Looks up a Store object of the given type by merchant id.
	 * 
	 * @param t
	 * @param id
	 * @return the Store object with this id
	 */
	public Store getStore(String t, String id) {
		// setStoreMap must already have been called for this type, because the map field is
		// dereferenced directly.
		if( t.equals(getMobileType()) ) {
			return this.mobileStores.get(id);
		}else if(t.equals(getOnlineType()) ) {
			return this.onlineStores.get(id);
		}else {
			String message = String.format("Unkown merchant type %1$s.", t);
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Sets the complete list of Category objects available
	 * for browsing offers.
	 * 
	 * @param type
	 * @param categories
	 */
	public void setCategories(String type, List<Category> categories) {
		if( type.equals(getMobileType()) ) {
			categoriesMobile = categories;
		}else if(type.equals(getOnlineType()) ) {
			categoriesOnline = categories;
		}else {
			String message = String.format("Unkown merchant type %1$s.", type);
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Gets the complete list of Category objects available
	 * for browsing offers.
	 *
	 * @param type
	 * 
	 * @return complete list of Category objects
	 */
	public List<Category> getCategories(String type) {
		if( type.equals(getMobileType()) ) {
			return categoriesMobile;
		}else if(type.equals(getOnlineType()) ) {
			return categoriesOnline;
		}else {
			String message = String.format("Unkown merchant type %1$s.", type);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * This method is used to store the currently
	 * selected Category in a variable belonging to
	 * this class, so that it may be viewed by all
	 * activities.
	 * 
	 * @param type
	 * @param cat
	 */
	public void setSelectedCategory(String type, Category cat) {
		if( type.equals(getMobileType()) ) {
			this.mobileSelectedCategory = cat;
		}else if(type.equals(getOnlineType()) ) {
			this.onlineSelectedCategory = cat;
		}else {
			String message = String.format("Unkown merchant type %1$s.", type);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Gets the Category object the user
	 * is currently browsing offers for.
	 * 
	 * @param type
	 * 
	 * @return the user's currently selected category
	 */
	public Category getSelectedCategory(String type) {
		if( type.equals(getMobileType()) ) {
			return mobileSelectedCategory;
		}else if(type.equals(getOnlineType()) ) {
			return onlineSelectedCategory;
		}else {
			String message = String.format("Unkown merchant type %1$s.", type);
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Cache the given Offer using the storeOfferCache object.
	 * 
	 * @param storeId
	 * @param offer
	 */
	public synchronized void putStoreOffer(String storeId, Offer offer) {
		// The map is created lazily inside the synchronized method, so concurrent callers share a
		// single map.
		if(storeOfferCache == null) {
			storeOfferCache = new HashMap<String, OfferCacheEntry>();
		}
		
		// Stamps use nanoTime so readers can compare their age with cacheObjectTimeLimit: 5 * 60 *
		// 1,000,000,000 ns = 300 s, which is five minutes. nanoTime values only mean something as
		// differences within one process.
		Long when = System.nanoTime();
		OfferCacheEntry previous = new OfferCacheEntry(when, offer);
		storeOfferCache.put(storeId, previous);
	}
	
	/**
	 * Returns an Offer cached in the storeOfferCache along with
	 * the nanotime timestamp of when it was stored.
	 * 
	 * @param id
	 * @return cached entry, or null if none
	 */
	public synchronized OfferCacheEntry getStoreOffer(String id) {
		if(storeOfferCache == null) {
			return null;
		}
		
		// The entry is returned whatever its age; the caller decides whether it has expired.
		OfferCacheEntry entry = storeOfferCache.get(id);
		
		return entry;
	}
	
	/**
	 * Put a list of offers into the cache space.
	 * 
	 * @param category
	 * @param offers
	 */
	public synchronized void putOfferList(String category, List<Offer> offers) {
		if(offerListCache == null) {
			offerListCache = new HashMap<String, OfferListCacheEntry>();
		}

		// This uses the same nanoTime stamp as putStoreOffer, so cacheObjectTimeLimit applies to
		// both caches.
		Long when = System.nanoTime();
		OfferListCacheEntry entry = new OfferListCacheEntry(when, offers);
		offerListCache.put(category, entry);
	}
	
	/**
	 * Get a cached list of offers by key.
	 * 
	 * @param category
	 * @return cached list (can be null)
	 * 		with a timestamp of the last time it was updated
	 */
	public synchronized OfferListCacheEntry getOfferList(String category) {
		if(offerListCache == null) {
			return null;
		}
		
		OfferListCacheEntry entry = offerListCache.get(category);
		
		return entry;
	}
	
	/**
	 * Sets the Map<String,List<Offer>> of featured offers
	 * for all categories.
	 * 
	 * @param featuredOffers
	 */
	public void setFeaturedOffers(Map<String,List<Offer>> featuredOffers) {
		this.featuredOffers = featuredOffers;
	}
	
	public List<Offer> getFeaturedOffers(String category) {
		if(featuredOffers != null) {
			return featuredOffers.get(category);
		}else {
			return null;
		}
	}
	
	/**
	 * Stores the string used in the most recent search.
	 * 
	 * @param type
	 * @param term
	 */
	public void setSearchTerm(String type, String term) {
		MyLog.e("Setting search type, term: " + type +" "+term);
		// A null type is ignored, while a null term is stored and later reads back as null.
		if(type != null) {
			if(searchTerms == null) {
				searchTerms = new HashMap<String, String>();
			}
			searchTerms.put(type, term);
		}
	}
	
	/**
	 * Returns the search term stored from the most
	 * recent search.
	 * 
	 * @param type
	 * @return
	 */
	public String getSearchTerm(String type) {
		MyLog.e("Getting search term for type: " + type);
		String term_str = null;
		if(type != null && searchTerms != null) {
			MyLog.e("The search term was: " + searchTerms.get(type));
			term_str = searchTerms.get(type);
		}
		
		return term_str;
	}
	
	/**
	 * Checks whether a merchant is among the favorites of given type.
	 * 
	 * @param type online/mobile
	 * @param merchant_id merchant Id
	 * 
	 * @return true when merchant is a favorite, else false
	 */
	public boolean isFavorite(String type, String merchant_id) {
		MyLog.d("is favorite: " + merchant_id + " " + type);
		boolean result = false;
		// A null type only logs and returns false. addFavorite, removeFavorite and getFavorites
		// throw NullPointerException on a null type instead.
		if(type == null) {
			MyLog.e("Error! No type value given.");
			
		}else if(type.equals(getMobileType())) {
			MyLog.v(""+favoritesMobile.contains(merchant_id));
			// The lists come from loadFavorites in onCreate, so they are non-null here, and
			// contains does a linear scan.
			result = favoritesMobile.contains(merchant_id);
			
		}else if(type.equals(getOnlineType())) {
			MyLog.v(""+favoritesOnline.contains(merchant_id));
			result = favoritesOnline.contains(merchant_id);
			
		}else {
			throw new IllegalArgumentException("Unknown type: "+type);
		}
		
		return result;
	}
	
	/**
	 * Adds a merchant to favorites list, and then saves preferences.
	 * 
	 * @param type "online"/"mobile"
	 * @param merchant_id merchant Id
	 */
	public void addFavorite(String type, String merchant_id) {
		MyLog.d("add favorite: " + merchant_id + " " + type);
		if(type.equals(getMobileType())) {
			// There is no duplicate check, so adding the same id twice stores it twice.
			favoritesMobile.add(merchant_id);
			
		}else if(type.equals(getOnlineType())) {
			favoritesOnline.add(merchant_id);
			
		}else {
			throw new IllegalArgumentException("Unknown type: "+type);
		}
		
		// Every change is written to preferences at once, so favorites survive a restart.
		commitFavorites();
	}
	
	/**
	 * Remove a merchant from favorites list, and then saves preferences.
	 * 
	 * @param type "online"/"mobile"
	 * @param merchant_id merchant Id
	 */
	public void removeFavorite(String type, String merchant_id) {
		MyLog.d("remove favorite: " + merchant_id + " " + type);
		
		if(type.equals(getMobileType())) {
			// List.remove(Object) drops only the first occurrence of a duplicated id.
			favoritesMobile.remove(merchant_id);
			
		}else if(type.equals(getOnlineType())) {
			favoritesOnline.remove(merchant_id);
			
		}else {
			throw new IllegalArgumentException("Unknown type: "+type);
		}
		
		commitFavorites();
	}
	
	/**
	 * Gives the list of favorites for a given type. The
	 * stored list itself is returned.
	 * 
	 * @param type
	 * 
	 * @return favorites of given type
	 */
	public List<String> getFavorites(String type) {
		MyLog.d("get favorites: "+type);
		
		if(type.equals(getMobileType())) {
			// This returns the live list. Changes made through it are not persisted until
			// commitFavorites runs.
			return favoritesMobile;
			
		}else if(type.equals(getOnlineType())) {
			return favoritesOnline;
			
		}else {
			throw new IllegalArgumentException("Unknown type: "+type);
		}
	}
	
	/**
	 * Allows for a Drawable to be associated with a category name
	 * so it may be retrieved later without having to request
	 * the drawable from servers again.
	 * 
	 * @param category
	 * @param drawable
	 */
	public void putDrawable(String category, Drawable drawable) {
		/* A null drawable removes an existing entry; otherwise the
		 * value (null included) is stored. */
		if(drawable == null && categoryDrawableCache.containsKey(category)) {
			categoryDrawableCache.remove(category);
		}else {
			categoryDrawableCache.put(category, drawable);
		}
	}
	
	/**
	 * Get a Drawable if it has been stored previously.
	 * 
	 * @param category
	 * @return
	 */
	public Drawable getDrawable(String category) {
		return categoryDrawableCache.get(category);
	}
	
	/**
	 * Put a coupon image drawable into a object cache,
	 * but it is limited in size. If a new drawable is stored
	 * and the limit has been reached, the least recently used
	 * resource is removed.
	 * 
	 * @param category
	 * @param drawable
	 */
	public void putCouponDrawable(String category, Drawable drawable) {
		// LruCache throws NullPointerException on a null key or value, unlike the HashMap used for
		// category drawables.
		couponImageCache.put(category, drawable);
	}
	
	/**
	 * Gets a coupon drawable from this resource. 
	 * 
	 * @param category
	 * @return
	 */
	public Drawable getCouponDrawable(String category) {
		return couponImageCache.get(category);
	}
	
	/**
	 * Is the device connected to the Internet?
	 * 
	 * @return whether the end-user device has an Internet connection or not
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		// A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void rateApp() {
		Intent i = new Intent( Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.lornebex.couponsherpa") );
		// The app context is not an Activity, so starting an activity from it needs NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(i);
	}
	
	public Intent newShareIntent(String chooser_str, String subject, String body) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		return i;
	}
	
	public void share(String address, String subject, String body, String chooser_str) {
		Resources r = this.getResources();
		Intent action_send = new Intent(Intent.ACTION_SEND);
		action_send.setType("text/plain");
		// The chooser title falls back to a string resource, and the recipient extra is added only
		// when an address is given.
		action_send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		if(chooser_str == null) {
			chooser_str = r.getString(R.string.share_offer_title);
		}
		if(address != null) {
			action_send.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		}
		action_send.putExtra(Intent.EXTRA_SUBJECT, subject);
		action_send.putExtra(Intent.EXTRA_TEXT, body);
		Intent i = Intent.createChooser(action_send, chooser_str);
		// setFlags replaces the chooser's flags with NEW_TASK, which is needed to start it from
		// the application context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(i);
	}
	
	public void share(Offer offer) {
		Resources r = this.getResources();
		String body = String.format(r.getString(R.string.share_offer_format), offer.getName());
		String subject = r.getString(R.string.share_offer_subject);
		String chooser_str = String.format(r.getString(R.string.share_offer_title_format), offer.getName());
		
		this.share(null, subject, body, chooser_str);
	}
	
	public void reportIssue() {
		Resources r = this.getResources();
		
		String address = r.getString(R.string.feedback_address);
		String subject = r.getString(R.string.feedback_subject);
		
		Intent action_send = new Intent(Intent.ACTION_SEND);
		// The rfc822 type limits the chooser to email-capable apps.
		action_send.setType("message/rfc822");
		action_send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		action_send.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		action_send.putExtra(Intent.EXTRA_SUBJECT, subject);
		Intent i = Intent.createChooser(action_send, "Send email...");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(i);
	}

	/**
	 * Cache this ListView instance's state.
	 * 
	 * @param category
	 * @param state
	 */
	public void putListViewState(String category, ListViewState state) {
		MyLog.e(String.format("Put key: %1$s state: %2$s", category, state));
		if(listViewStateCache == null) {
			listViewStateCache = new HashMap<String, ListViewState>();
		}
		listViewStateCache.put(category, state);
	}
	
	/**
	 * Get a ListView instance's stored state.
	 * 
	 * @param category
	 * @return
	 */
	public ListViewState getListViewState(String category) {
		MyLog.e("get key: " + category);
		return (listViewStateCache == null) ? null : listViewStateCache.get(category);
	}
	
	/**
	 * Display list view state cache to logcat. */
	public void dumpListViewStateCache() {
		// putListViewState must have run at least once before this, since the map is created
		// lazily.
		MyLog.e(listViewStateCache.toString());
	}
	
	/**
	 * Get the number of times the application has been launched.
	 * 
	 * @return number of times the application has been launched
	 */
	public int getLaunchCount() {
		SharedPreferences sp = getSharedPreferences("CouponSherpa", MODE_PRIVATE);
		// This uses the same preferences file and key as incrementLaunchCount, and reads 0 when
		// nothing has been stored yet.
		int count = sp.getInt("launch_count", 0);
		return count;
	}
	
	/**
	 * Increment number of times the application has been launched.
	 */
	public void incrementLaunchCount() {
		SharedPreferences sp = getSharedPreferences("CouponSherpa", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		// The read, increment and commit are three separate steps, and commit writes synchronously
		// on the caller's thread.
		int count = sp.getInt("launch_count", 0);
		
		count = count + 1;
		
		editor.putInt("launch_count", count);
		
		editor.commit();
	}
	
	/**
	 * Should an ad be displayed at launch?
	 * 
	 * @return true if a launch count threshold has been met, else false
	 */
	public boolean doDisplayLaunchAd() {
		int count = getLaunchCount();
		
		// This is true at counts 0, 5, 10 and so on, so a count that has never been incremented
		// also shows the ad.
		if((count % 5) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Load JSON-ized favorites stored as key, value pairs
	 * in the application's private SharedPreferences.
	 * Empty lists are used if none exist.
	 */
	public void loadFavorites() {
		// The keys read here must match the ones written by commitFavorites. A missing key reads
		// as "[]", which gives an empty list.
		SharedPreferences sp = getSharedPreferences("CouponSherpa", MODE_PRIVATE);
		
		/* Mobile favorites... */
		favoritesMobile = new ArrayList<String>();
		
		// load JSONArray from preferences
		String mobileString = sp.getString("favorites_mobile", "[]");
		JSONArray mobileArray;
		
		try {
			// Unparseable stored JSON is treated as an empty list, so startup never fails on bad
			// saved data.
			mobileArray = new JSONArray(mobileString);
			
		} catch (JSONException e) {
			MyLog.e("Could not load mobile favorites.");
			MyLog.e(e.getMessage());
			
			// just init it to prevent having to handle another error condition
			mobileArray = new JSONArray();
		}
		
		// put String objects into the ArrayList
		String objMerchantId;
		for(int i=0, j=mobileArray.length(); i<j; i++) {
			try {
				objMerchantId = (String)mobileArray.get(i);
				
			} catch (JSONException e) {
				MyLog.e("Could not parse JSON.");
				MyLog.e(e.getMessage());
				// An unreadable element is skipped, so the rest of the list still loads.
				continue;
			}
			
			favoritesMobile.add(objMerchantId);
		}
		
		/* Online favorites... */
		favoritesOnline = new ArrayList<String>();
		
		// load JSONArray from preferences
		String onlineString = sp.getString("favorites_online", "[]");
		JSONArray onlineArray;
		
		try {
			// This follows the same fallback rules as the mobile list above.
			onlineArray = new JSONArray(onlineString);
			
		} catch (JSONException e) {
			MyLog.e("Error loading mobile favorites.");
			MyLog.e(e.getMessage());
			
			// just init it to prevent having to handle another error condition
			onlineArray = new JSONArray();
		}
		
		// put String objects into the ArrayList
		for(int i=0, j=onlineArray.length(); i<j; i++) {
			try {
				objMerchantId = (String)onlineArray.get(i);
				
			} catch (JSONException e) {
				MyLog.e("Could not parse JSON.");
				MyLog.e(e.getMessage());
				continue;
			}
			
			favoritesOnline.add(objMerchantId);
		}
	}
	
	/**
	 * Store favorites as JSON strings in the application's
	 * private SharedPreferences.
	 */
	public void commitFavorites() {
		MyLog.d("commit favorites");
		
		SharedPreferences sp = getSharedPreferences("CouponSherpa", MODE_PRIVATE);
		// Both keys are rewritten on every call, even when only one list changed.
		SharedPreferences.Editor editor = sp.edit();
		
		/* create a JSON string representing the mobile favorites ArrayList<String> */
		JSONArray mobilePref = new JSONArray(favoritesMobile);
		String mobilePrefString = mobilePref.toString();
		
		editor.putString("favorites_mobile", mobilePrefString);
		MyLog.v("mobile favorites: " + mobilePrefString);
		
		/* create a JSON string representing the online favorites ArrayList<String> */
		JSONArray onlinePref = new JSONArray(favoritesOnline);
		String onlinePrefString = onlinePref.toString();
		
		editor.putString("favorites_online", onlinePrefString);
		MyLog.v("online favorites: " + onlinePrefString);
		
		editor.commit();
	}
	
	/**
	 * Does the preferences say to show the network error dialog if there is a
	 * network problem?
	 */
	public boolean showNetworkAlertDialog() {
		MyLog.d("show network alert dialog");
		
		SharedPreferences sp = getSharedPreferences("CouponSherpa", MODE_PRIVATE);
		// When no preference has been saved, the dialog is shown by default.
		boolean showDialog = sp.getBoolean("show_network_error_dialog", true);
		
		return showDialog;
	}
	
	/**
	 * Sets whether the a network alert dialog is displayed upon error.
	 * 
	 * @param show_network_alert_dialog
	 */
	public void setShowNetworkAlertDialog(boolean show_network_alert_dialog) {
		MyLog.d("set show network alert dialog");
		
		SharedPreferences sp = getSharedPreferences("CouponSherpa", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putBoolean("show_network_error_dialog", show_network_alert_dialog);
		editor.commit();
	}
}
