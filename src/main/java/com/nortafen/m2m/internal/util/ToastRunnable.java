/*
 * Shows a long-duration Android toast with the stored message in the stored context when run.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    Context context;
    String message;

    @Override
    public void run () {
        Toast.makeText(this.context, this.message, Toast.LENGTH_LONG).show();
    }
}
