/*
 * Handles incoming push intents. Pushes for which M2MBeaconMonitor.a returns true get no
 * notification here. Every other push becomes a notification whose tap opens either a store's
 * offer list or the main screen, depending on the payload's type. Whatever the branch, one
 * analytics event is sent at the end with an action describing the outcome, the push type and the
 * merchant name as label.
 */
package com.lornebex.couponsherpa.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.model.Store;
import com.lornebex.couponsherpa.model.StoreParcel;
import com.lornebex.couponsherpa.offer.OfferListActivity;

/**
 * The receiver for GCM events.
 * 
 */
public class GCMReceiver extends BroadcastReceiver {
    
    /**
     * Not passed to the builder below; the id actually used for notify() is storeId.
     */
    private int notificationId = 43502;
    
    @Override
    public void onReceive (Context context, Intent intent) {
        Log.i ("GCM", "Received notification");
        
        CouponSherpaApp app = (CouponSherpaApp) context.getApplicationContext ();
        Resources resources = context.getResources ();

        // These defaults are reported when no notification is posted, such as for an unrecognised
        // type. The label stays null on the M2M branch.
        String action = "Unknown Notification";
        String type = "general";
        String label = null;

        if (M2MBeaconMonitor.a (intent)) {
            // M2M handles its own pushes.
            Log.i ("GCM", "... handled by M2M.");
            action = "M2M Notification";
            type = "view";
        } else {
            // Pull out the payload.
            Bundle data = intent.getExtras ();

            String title = resources.getString (R.string.coupon_sherpa);
            String message = data.getString ("message");
            label = data.getString ("name");
            String merchantId = data.getString ("merchant_id");
            // The merchant id doubles as the notification id, so it must be numeric text, and a
            // missing or empty id gives 1. A second push for merchant "17" reuses id 17 and
            // replaces the earlier notification, and all pushes without a merchant id share id 1.
            int storeId = (merchantId != null && !merchantId.isEmpty ()) 
                    ? Integer.parseInt (merchantId) 
                    : 1;
            // Payloads without a type are treated as general.
            type = data.getString ("type", "general");

            Bitmap largeIcon = BitmapFactory.decodeResource (context.getResources (),
                    R.drawable.cs__main__notification_large);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder (context);
            notificationBuilder.setAutoCancel (true);
            notificationBuilder.setContentTitle (title);
            notificationBuilder.setContentText (message);
            notificationBuilder.setSmallIcon (R.drawable.cs__main__notification_small);
            notificationBuilder.setNumber (0);
            notificationBuilder.setLargeIcon (largeIcon); // set a big bitmap

            PendingIntent contentIntent;

            // Check the type to determine what should happen when user taps notification.
            if (type.equals ("merchant")) {
                // Builds a store from the payload's name and id, with 0 as the third argument. The
                // store is passed as a parcel, together with the app's mobile type, to the offer
                // list.
                Store store = new Store (label, merchantId, 0);
                StoreParcel storeParcel = new StoreParcel (store);
                Intent offerListIntent = new Intent (context, OfferListActivity.class);
                offerListIntent.putExtra ("store", storeParcel);
                offerListIntent.putExtra ("type", ((CouponSherpaApp) context.getApplicationContext ()).getMobileType ());
                // If an offer list is already in the task, the activities above it are cleared and
                // it receives this intent instead of a new copy being created.
                offerListIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                                          Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The data URI carries the merchant id, which also keeps intents for different
                // merchants from comparing as equal when pending intents are matched.
                Uri.Builder uriBuilder = new Uri.Builder ();
                uriBuilder.scheme ("csa")
                        .authority ("www.deals-app.example")
                        .appendEncodedPath ("store")
                        .appendEncodedPath (merchantId);
                offerListIntent.setData (uriBuilder.build ());

                // The manifest parent stack is placed under the offer list, so Back from it leads
                // into the app rather than out of it.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create (context);
                stackBuilder.addParentStack (OfferListActivity.class);
                stackBuilder.addNextIntent (offerListIntent);

                // UPDATE_CURRENT refreshes the extras of a matching pending intent. IMMUTABLE
                // stops whoever fires it from altering the intent.
                contentIntent = stackBuilder.getPendingIntent (0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            } else if (type.equals ("general")) {
                Intent mainIntent = new Intent (context, MainActivity.class);
                mainIntent.setAction (Intent.ACTION_MAIN);
                mainIntent.addCategory (Intent.CATEGORY_LAUNCHER);

                // ONE_SHOT lets this tap intent be used only once.
                contentIntent = PendingIntent.getActivity (context, 0, mainIntent, 
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            } else {
                Log.e ("GCM", String.format ("Received unknown push type \"%s\". Ignoring.", type));
                // A null content intent skips posting, so unknown types produce no notification
                // but still send the event.
                contentIntent = null;
            }

            if (contentIntent != null) {
                notificationBuilder.setContentIntent (contentIntent);
                Notification notification = notificationBuilder.build ();
                NotificationManager service = (NotificationManager) context.getSystemService (
                        Context.NOTIFICATION_SERVICE);
                service.notify (storeId, notification);

                action = "View Notification";
            }
        }
        
        // Sent for every push, including M2M ones and unknown types.
        app.sendEventWithValue (action, type, label, 0L);
    }
}
