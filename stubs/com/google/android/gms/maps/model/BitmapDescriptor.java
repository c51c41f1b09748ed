/*
 * Stand-in for Google Play services' maps (a host program these machines lack): a marker's image,
 * either a bitmap or the default pin in a hue. Only the members the app and android-maps-utils call.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    @Override
    public String toString() {
        return bitmap != null ? "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() : "pin hue " + hue;
    }
}
