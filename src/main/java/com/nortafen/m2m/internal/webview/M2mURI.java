package com.nortafen.m2m.internal.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.nortafen.m2m.internal.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class M2mURI {
    private static final String URI_SCHEME = "m2m://";

    private final Type type;
    private final List<String> path;
    private final String query;
    /**
     * Decoded key-value pairs from the query; empty when the query is null or empty.
     */
    private final Map<String, String> params;
    private final String fragment;

    private M2mURI(
            Type type,
            List<String> path,
            String query,
            String fragment
    ) {
        this.type = type;
        // Make it unmodifiable so the caller doesn't get a reference it can mutate.
        this.path = path == null ?
                Collections.<String>emptyList() :
                Collections.unmodifiableList(path);
        this.query = query;
        // Parsing here means a malformed escape in the query throws out of parse itself.
        this.params = TextUtils.isEmpty(query) ?
                Collections.<String,String>emptyMap() :
                Collections.unmodifiableMap(parseQuery(query));
        this.fragment = fragment;
    }

    private static void parseParam(String paramString, Map<String, String> map) {
        // Splits at the first '=', so a=b=c gives key a and value b=c. A bare token maps to
        // itself: flag becomes flag=flag. A repeated key keeps its last value.
        int k = paramString.indexOf('=');
        String key;
        String value;
        if (k == -1) {
            value = key = decode(paramString);
        } else {
            key = decode(paramString.substring(0, k));
            value = decode(paramString.substring(k + 1));
        }
        map.put(key, value);
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // True when at least one activity resolves the intent.
        return activities != null && activities.size() > 0;
    }

    protected static String decode(String s) {
        try {
            // URLDecoder turns + into a space and %XX sequences into bytes read as UTF-8; a
            // malformed escape throws IllegalArgumentException.
            return URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // "This should never happen" - utf-8 is always available.
            throw new IllegalArgumentException(e);
        }
    }

    public static M2mURI parse(String str) throws IllegalArgumentException {
        Log.verbose("M2MURI", "parse m2m uri " + str);
        // Only the lowercase scheme prefix is accepted; anything else, null included, is rejected.
        if (str == null || !str.startsWith(URI_SCHEME)) {
            throw new IllegalArgumentException();
        }

        str = str.substring(URI_SCHEME.length());

        // Extract the fragment
        String fragment = null;
        int fragmentIndex = str.indexOf('#');
        if (fragmentIndex >= 0) {
            fragment = str.substring(fragmentIndex + 1);
            str = str.substring(0, fragmentIndex);
        }

        // Extract the query string
        String query = null;
        int queryIndex = str.indexOf('?');
        if (queryIndex >= 0) {
            query = str.substring(queryIndex + 1);
            str = str.substring(0, queryIndex);
        }

        // Extract the type and path
        LinkedList<String> path = new LinkedList<>();
        Type type;
        // Example: interstitial/click/ gives type id interstitial and the segments click and an
        // empty one; the empty one is removed below.
        int pathIndex = str.indexOf('/');
        if (pathIndex != -1) {
            String typeId = str.substring(0, pathIndex);
            type = Type.fromId(typeId);
            int nextPathIndex = pathIndex + 1;
            while ((pathIndex = str.indexOf('/', nextPathIndex)) != -1) {
                path.add(str.substring(nextPathIndex, pathIndex));
                nextPathIndex = pathIndex + 1;
            }
            path.add(str.substring(nextPathIndex));
            str = typeId;
        } else {
            // type only, no subtype
            type = Type.fromId(str);
        }
        // fromId lowercases the id, so INTERSTITIAL also matches; an unknown id is reported with
        // the text before the first slash.
        if (type == null) {
            throw new IllegalArgumentException("Unknown M2M URI type \"" + str + "\"");
        }

        // Only trailing empty segments are dropped; an empty segment in the middle, as in a//b,
        // stays.
        while (!path.isEmpty() && path.getLast().length() == 0) {
            path.removeLast();
        }

        return new M2mURI(type, path, query, fragment);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        // An empty piece between two '&' still goes to parseParam and yields an empty key. A
        // trailing '&' adds nothing, because the start index then equals the length.
        int ampIndex = query.indexOf('&');
        int startIndex = 0;
        while (ampIndex != -1) {
            parseParam(query.substring(startIndex, ampIndex), params);
            startIndex = ampIndex + 1;
            ampIndex = query.indexOf('&', startIndex);
        }
        if (startIndex < query.length()) {
            parseParam(query.substring(startIndex), params);
        }
        return params;
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public List<String> getPath() {
        return path;
    }

    public Type getType() {
        return type;
    }

    public boolean hasParams() {
        return params.size() > 0;
    }

    @Override
    public String toString() {
        // Query and fragment are appended as stored, still encoded. The type is written with its
        // lowercase id, and dropped trailing slashes do not come back.
        StringBuilder result = new StringBuilder(URI_SCHEME).append(type.type_id);
        for (String s : path) {
            result.append('/').append(s);
        }
        if (query != null) {
            result.append('?').append(query);
        }
        if (fragment != null) {
            result.append('#').append(fragment);
        }

        return result.toString();
    }

    public enum Type {
        OPEN_APP(""),
        INTERSTITIAL("interstitial"),
        BEACONS("beacons");

        public final String type_id;

        Type(String type_id) {
            this.type_id = type_id;
        }

        public static Type fromId(String id) {
            return TYPE_BY_ID.get(id.toLowerCase());
        }

        private static final Map<String, Type> TYPE_BY_ID;

        static {
            // Maps each id to its constant; this runs when the enum initializes, before fromId can
            // be used.
            Map<String, Type> m = new HashMap<>();
            for (Type s : values()) {
                m.put(s.type_id, s);
            }
            TYPE_BY_ID = Collections.unmodifiableMap(m);
        }
    }
}
