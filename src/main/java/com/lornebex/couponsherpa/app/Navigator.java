/*
 * Stateless helpers that start screens from a given activity. They cover the system
 * location-source settings; app screens for location and data, notifications, newsletter and
 * tutorial; a web view for the license, privacy and terms pages; and a share chooser for the app.
 * None of them keeps state or waits for a result.
 */
package com.lornebex.couponsherpa.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.feedback.NewsletterActivity;
import com.lornebex.couponsherpa.main.LocationAndDataActivity;
import com.lornebex.couponsherpa.main.NotificationActivity;
import com.lornebex.couponsherpa.main.WebActivity;
import com.lornebex.couponsherpa.tutorial.TutorialActivity;

import java.util.Locale;

public class Navigator {
    
    public static void openLocationSettings (Activity fromActivity) {
        Intent locationSettingIntent = new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fromActivity.startActivity (locationSettingIntent);
    }


    /**
     * The license, privacy and terms helpers differ only in the string resource they read. Each
     * passes the URL to WebActivity under the key "u".
     */
    public static void openLicense (Activity fromActivity) {
        String url;
        
        url = fromActivity.getString (R.string.cs__main__license_url);
        
        Intent intent = new Intent (fromActivity, WebActivity.class);
        intent.putExtra ("u", url);
        fromActivity.startActivity (intent);
    }
    
    
    public static void openLocationAndData (Activity fromActivity) {
        fromActivity.startActivity (new Intent (fromActivity, LocationAndDataActivity.class));
    }
    
    
    public static void openNewsletter (Activity fromActivity) {
        Intent intent = new Intent (fromActivity, NewsletterActivity.class);
        // Starts the newsletter screen with the boolean extra "f" set to true.
        intent.putExtra ("f", true);
        fromActivity.startActivity (intent);
    }
    
    
    public static void openNotifications (Activity fromActivity) {
        Intent notificationIntent = new Intent (fromActivity, NotificationActivity.class);
        fromActivity.startActivity (notificationIntent);
    }
    
    
    public static void openPrivacy (Activity fromActivity) {
        String url;
        
        url = fromActivity.getString (R.string.cs__main__privacy_url);
        
        Intent intent = new Intent (fromActivity, WebActivity.class);
        intent.putExtra ("u", url);
        fromActivity.startActivity (intent);
    }
    
    
    public static void openTerms (Activity fromActivity) {
        String url;
        
        url = fromActivity.getString (R.string.cs__main__terms_url);
        
        Intent intent = new Intent (fromActivity, WebActivity.class);
        intent.putExtra ("u", url);
        fromActivity.startActivity (intent);
    }
    
    
    public static void openTutorial (Activity fromActivity) {
        Intent intent = new Intent (fromActivity, TutorialActivity.class);
        // Starts the tutorial with the boolean extra "c" set to true.
        intent.putExtra ("c", true);
        fromActivity.startActivity (intent);
    }
    
    
    public static void shareApp (Activity fromActivity) {
        // Assemble string.
        String subjectString = fromActivity.getString (R.string.cs__feedback__share_subject);
        String messageString = fromActivity.getString (R.string.cs__feedback__share_message);
        String urlString = fromActivity.getString (R.string.cs__app__url);
        // The share body is the share message, a blank line, then the app URL.
        String shareString = String.format (Locale.US, "%s\n\n%s", messageString, urlString);
        String selectorString = fromActivity.getString (R.string.cs__feedback__share_title);
        
        CouponSherpaApp app = (CouponSherpaApp) fromActivity.getApplicationContext ();
        // Reuses the app's offer-sharing path, with null as the first argument, followed by the
        // subject, the assembled body and the chooser title.
        app.shareOffer (null, subjectString, shareString, selectorString);
    }
}
