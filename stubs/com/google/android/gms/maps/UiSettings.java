/*
 * Stand-in for Google Play services' maps (a host program these machines lack): the map's on-screen
 * controls and gestures. The stand-in draws no controls and takes taps only (see MapView), so there
 * is nothing for these switches to change. Only the members the app calls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}

    public void setIndoorLevelPickerEnabled(boolean enabled) {}

    public void setMapToolbarEnabled(boolean enabled) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setScrollGesturesEnabled(boolean enabled) {}

    public void setTiltGesturesEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setZoomGesturesEnabled(boolean enabled) {}
}
