/*
 * Stand-in for Google Analytics (an analytics service): makes trackers that record hits and send
 * nothing. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** The tracker's id is the configuration file's string "ga_trackingId". */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception exc) {
            throw new IllegalArgumentException("Unreadable tracker configuration", exc);
        }
        return new Tracker(trackingId);
    }
}
