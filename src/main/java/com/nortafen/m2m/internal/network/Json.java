/*
 * JSON helpers for requests: they copy Location and UserLocation fields into bodies using seconds
 * for times and ages, and flatten nested JSON into a bracketed query string. toQueryString walks
 * objects and arrays recursively through collectParams and collectValue, building keys with
 * appendKey.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;
import android.text.TextUtils;

import com.nortafen.m2m.internal.data.UserLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {

  /**
   * An empty or null parent key yields the subkey alone; otherwise "a" and "b" give "a[b]".
   */
  private static String appendKey(String key, String subkey) {
    if (!TextUtils.isEmpty(key)) {
      key += "[" + subkey + "]";
    } else {
      key = subkey;
    }
    return key;
  }

  /**
   * For example {"a":{"b":1},"c":[2,3]} becomes "a[b]=1&c[0]=2&c[1]=3", with keys in the object's
   * iteration order.
   */
  public static String toQueryString(JSONObject json) {
    List<String> list = new ArrayList<>();
    collectParams(json, "", list);

    return TextUtils.join("&", list);
  }

  private static List<String> collectParams(JSONObject json, String currentKey, List<String> params) {

    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
      String key = iter.next();

      // A key whose value cannot be read or flattened is dropped while the rest are still
      // collected.
      try {
        Object value = json.get(key);
        collectValue(key, value, currentKey, params);
      } catch (Exception e) {
        // skip this key and do the rest
      }
      params.toString();
    }
    return params;
  }


  public static JSONObject toJson(Location location) throws JSONException {
    JSONObject model = new JSONObject();

    // A null location yields an empty object rather than an exception.
    if (null == location) {
      return model;
    }

    model.put("lat", location.getLatitude());
    model.put("lon", location.getLongitude());
    // ts and location_timestamp hold the same fix time in seconds, as do age and location_age.
    model.put("ts", location.getTime() / 1000);
    model.put("age", (System.currentTimeMillis() - location.getTime()) / 1000);
    model.put("accuracy", location.getAccuracy());
    model.put("altitude", location.getAltitude());
    model.put("bearing", location.getBearing());
    model.put("speed", location.getSpeed());
    model.put("location_timestamp", location.getTime() / 1000);
    model.put("location_age", (System.currentTimeMillis() - location.getTime()) / 1000);

    return model;
  }

  public static JSONObject putLocation(JSONObject body, Location location) throws JSONException {
    if (null == location) {
      return body;
    }

    body.put("lat", location.getLatitude());
    body.put("lon", location.getLongitude());
    body.put("location_timestamp", location.getTime() / 1000);
    // Integer division truncates: a fix taken 90,500 ms ago gives an age of 90.
    body.put("location_age", (System.currentTimeMillis() - location.getTime()) / 1000);
    body.put("acc", location.getAccuracy());
    body.put("altitude", location.getAltitude());
    body.put("bearing", location.getBearing());
    body.put("speed", location.getSpeed());

    return body;
  }

  public static JSONObject putUserLocation(JSONObject body, UserLocation location) throws JSONException {
    if (null == location) {
      return body;
    }

    body.put("lat", location.getLatitude());
    body.put("lon", location.getLongitude());
    // UserLocation gives its time as a Date, so getDate must be non-null whenever location is.
    body.put("location_timestamp", location.getDate().getTime() / 1000);
    body.put("location_age", (System.currentTimeMillis() - location.getDate().getTime()) / 1000);
    body.put("acc", location.getAccuracy());
    body.put("altitude", location.getAltitude());
    body.put("bearing", location.getBearing());
    body.put("speed", location.getSpeed());

    return body;
  }

  public static JSONObject putFailedLocations(JSONObject body, ArrayList<UserLocation> pLocs) throws JSONException {

    if (null != pLocs) {
      // The failedLocationLocs key is only added for a non-empty list; each entry gets the same
      // fields as putUserLocation, and a null entry becomes an empty object.
      if (pLocs.size() >= 1) {
        JSONArray jarr = new JSONArray();
        for (UserLocation uLoc : pLocs) {
          JSONObject jobj = new JSONObject();
          Json.putUserLocation(jobj, uLoc);
          jarr.put(jobj);
        }
        body.put("failedLocationLocs", jarr);
      }
    }
    return body;
  }

  private static void collectValue(String key, Object value, String currentKey, List<String> params) throws JSONException {

    if (value instanceof JSONObject) {
      collectParams((JSONObject) value, appendKey(currentKey, key), params);
    } else if (value instanceof JSONArray) {
      JSONArray arrayObj = (JSONArray) value;
      // An empty array still produces a key such as "c[]=" so the parameter is not lost.
      if (arrayObj.length() == 0) {
        params.add(appendKey(currentKey, key) + "[]=");
      } else {
        for (int i = 0; i < arrayObj.length(); i++) {
          collectValue(Integer.toString(i), arrayObj.get(i), appendKey(currentKey, key), params);
        }
      }
    } else {
      // Scalars use their string form, so true becomes "true" and JSONObject.NULL becomes "null".
      params.add(appendKey(currentKey, key) + "=" + value);
    }
  }
}
