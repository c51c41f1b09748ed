/*
 * Handles a tap in the "did it work" dialog for one offer: it reports the chosen outcome through
 * OfferSuccessTask, thanks the user and counts the visit. When the offer visit count equals the
 * rate threshold, it posts ThankYouRunnable to show the rate dialog and leaves the activity open;
 * otherwise it finishes the activity.
 */
package com.lornebex.couponsherpa.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Offer;

import app.network.OfferSuccessTask;

import java.util.Locale;

class FeedbackClickListener implements DialogInterface.OnClickListener {
    final CouponSherpaApp app;
    final Offer offer;
    final Activity activity;

    FeedbackClickListener(CouponSherpaApp app, Offer offer, Activity activity) {
        this.app = app;
        this.offer = offer;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String str = String.format(Locale.US, "Clicked %1$d", which);
        Log.w("Coupon Sherpa", str);

        // Row 3 records nothing and leaves the activity open.
        if (which == 3) {
            return;
        }

        OfferSuccessTask.OfferOutcome outcome = OfferSuccessTask.OfferOutcome.fromOrdinal(which);
        OfferSuccessTask offerTask = new OfferSuccessTask(offer.getOffer_id(),
                outcome, app.getVersionName());
        offerTask.execute((Void)null);
        Toast.makeText(activity, R.string.cs__feedback__offer_thanks, Toast.LENGTH_SHORT).show();
        app.incrementOfferVisitCount();

        // show the rate dialog once the offer visit count reaches the rate threshold
        if (app.getOfferVisitCount() == app.getRateAppVisitCount()) {
            // Posting delays the rate dialog until this click has finished. The activity is not
            // finished in this branch because the rate dialog's handler finishes it later.
            Handler handler = new Handler();
            Runnable thankYouRunnable = new ThankYouRunnable(this);
            handler.post(thankYouRunnable);
        }
        else {
            activity.finish();
        }
    }
}
