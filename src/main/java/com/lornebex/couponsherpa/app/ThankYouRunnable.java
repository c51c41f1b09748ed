/*
 * When run, shows the rate dialog on the activity of the FeedbackClickListener it was built from.
 */
package com.lornebex.couponsherpa.app;

class ThankYouRunnable implements Runnable {
    final FeedbackClickListener listener;

    ThankYouRunnable(FeedbackClickListener value) {
        listener = value;
    }

    @Override
    public void run() {
        listener.app.showRateDialog(listener.activity);
    }
}
