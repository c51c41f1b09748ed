package com.lornebex.couponsherpa.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import java.util.Set;

/**
 * Small helpers shared by the screens: ad visibility while the keyboard is open, bitmaps for
 * printing, distances, the account email and the favorites parameter.
 */
public final class AdVisibility {
    private AdVisibility() { }

    /**
     * The ad hides while the keyboard is open and shows again once it closes.
     */
    public static int visibilityFor(boolean keyboardOpen) {
        return keyboardOpen ? View.GONE : View.VISIBLE;
    }

    public static int toVisibility(boolean keyboardOpen) {
        return visibilityFor(keyboardOpen);
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
     * (1 × 1 when it has none).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @return The distance in meters.
     */
    public static float distanceBetween(Location from, Location to) {
        return from.distanceTo(to);
    }

    /**
     * Returns the first account name that is an email address, or null when there is none.
     */
    public static String getAccountEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * Comma-separated merchant ids, "" for an empty set.
     */
    public static String join(Set<String> values) {
        return TextUtils.join(",", values);
    }
}
