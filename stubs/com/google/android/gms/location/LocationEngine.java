/*
 * Stand-in for Google Play services' location service (a host program this machine lacks): the
 * engine behind FusedLocationProviderClient, LocationServices.FusedLocationApi and GeofencingClient.
 * Fixes come from android.location.LocationManager (every provider but the passive one); each goes
 * to the registered callbacks, listeners and PendingIntents, and geofence transitions are computed
 * from the fixes against the registered fences.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationEngine implements android.location.LocationListener {
    private static LocationEngine engine;

    private final Context app;
    private final android.location.LocationManager system;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<PendingIntent> intents = new ArrayList<>();
    /** LocationCallback or LocationListener, with the handler of the looper it wants results on */
    private final Map<Object, Handler> callbacks = new LinkedHashMap<>();
    private final List<Fence> fences = new ArrayList<>();
    private boolean listening;

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }

        boolean contains(Location fix) {
            float[] distance = new float[1];
            Location.distanceBetween(geofence.latitude, geofence.longitude, fix.getLatitude(), fix.getLongitude(), distance);
            return distance[0] <= geofence.radius;
        }
    }

    private LocationEngine(Context app) {
        this.app = app;
        system = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    static synchronized LocationEngine of(Context context) {
        Context app = context.getApplicationContext();
        if (engine == null || engine.app != app) {
            engine = new LocationEngine(app);
        }
        return engine;
    }

    private void listen() {
        if (!listening) {
            listening = true;
            for (String provider : system.getAllProviders()) {
                if (!android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    system.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            }
        }
    }

    /** The newest fix any provider has. */
    synchronized Location lastLocation() {
        Location newest = null;
        for (String provider : system.getAllProviders()) {
            Location fix = system.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    synchronized void add(PendingIntent intent) {
        intents.remove(intent);
        intents.add(intent);
        listen();
    }

    /** The callback gets fixes on the looper until removed or until the request expires. */
    synchronized void add(final Object callback, Looper looper, LocationRequest request) {
        callbacks.put(callback, new Handler(looper));
        if (request.expirationDuration > 0) {
            main.postDelayed(() -> remove(callback), request.expirationDuration);
        }
        listen();
    }

    /** Removes a PendingIntent, LocationCallback or LocationListener. */
    synchronized void remove(Object registration) {
        intents.remove(registration);
        callbacks.remove(registration);
    }

    synchronized void addFences(GeofencingRequest request, PendingIntent intent) {
        Location last = lastLocation();
        List<Fence> inside = new ArrayList<>();
        for (Geofence geofence : request.geofences) {
            // a fence with the id of a registered one replaces it
            for (Fence old : new ArrayList<>(fences)) {
                if (old.intent.equals(intent) && old.geofence.getRequestId().equals(geofence.getRequestId())) {
                    fences.remove(old);
                }
            }
            Fence fence = new Fence(geofence, intent);
            fence.inside = last != null && fence.contains(last);
            fences.add(fence);
            if (fence.inside) {
                inside.add(fence);
            }
        }
        if ((request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
            notify(Geofence.GEOFENCE_TRANSITION_ENTER, inside, last);
        }
        if ((request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0) {
            for (Fence fence : inside) {
                dwell(fence, last);
            }
        }
        listen();
    }

    synchronized void removeFences(PendingIntent intent) {
        for (Fence fence : new ArrayList<>(fences)) {
            if (fence.intent.equals(intent)) {
                fences.remove(fence);
            }
        }
    }

    @Override
    public synchronized void onLocationChanged(Location fix) {
        final LocationResult result = new LocationResult(Collections.singletonList(fix));
        for (PendingIntent intent : new ArrayList<>(intents)) {
            send(intent, result.toIntent());
        }
        for (Map.Entry<Object, Handler> entry : callbacks.entrySet()) {
            final Object callback = entry.getKey();
            entry.getValue().post(() -> {
                if (callbacks.containsKey(callback)) {
                    if (callback instanceof LocationCallback) {
                        ((LocationCallback) callback).onLocationResult(result);
                    } else {
                        ((LocationListener) callback).onLocationChanged(fix);
                    }
                }
            });
        }
        List<Fence> entered = new ArrayList<>();
        List<Fence> exited = new ArrayList<>();
        for (Fence fence : fences) {
            boolean inside = fence.contains(fix);
            if (inside != fence.inside) {
                (inside ? entered : exited).add(fence);
                fence.inside = inside;
                if (inside) {
                    dwell(fence, fix);
                }
            }
        }
        notify(Geofence.GEOFENCE_TRANSITION_ENTER, entered, fix);
        notify(Geofence.GEOFENCE_TRANSITION_EXIT, exited, fix);
    }

    /** DWELL once the fix has stayed inside for the fence's loitering delay. */
    private void dwell(final Fence fence, final Location fix) {
        if ((fence.geofence.transitions & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
            main.postDelayed(() -> {
                synchronized (LocationEngine.this) {
                    if (fences.contains(fence) && fence.inside) {
                        notify(Geofence.GEOFENCE_TRANSITION_DWELL, Collections.singletonList(fence), fix);
                    }
                }
            }, fence.geofence.loiteringDelay);
        }
    }

    /** One event per PendingIntent, for its fences that watch the transition. */
    private void notify(int transition, List<Fence> triggered, Location fix) {
        Map<PendingIntent, ArrayList<String>> ids = new LinkedHashMap<>();
        for (Fence fence : triggered) {
            if ((fence.geofence.transitions & transition) != 0) {
                if (!ids.containsKey(fence.intent)) {
                    ids.put(fence.intent, new ArrayList<>());
                }
                ids.get(fence.intent).add(fence.geofence.getRequestId());
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : ids.entrySet()) {
            send(entry.getKey(), GeofencingEvent.toIntent(transition, entry.getValue(), fix));
        }
    }

    private void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(app, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            remove(intent);
            removeFences(intent);
        }
    }
}
