/*
 * Stand-in for Google Play services' maps (a host program these machines lack): the stand-in map
 * needs no set-up, so initializing always succeeds (ConnectionResult.SUCCESS).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    public static int initialize(Context context) {
        return 0;
    }
}
