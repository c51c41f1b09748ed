package com.nortafen.m2m.internal.util;

import android.content.Context;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.LocationLogNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton that keeps user locations in the private file locationlog. Once the
 * oldest entry passes the configured interval, it uploads them through log__ snapshot files.
 */
public class LocationLogger {
    private static final String TAG = "inmarket." + LocationLogger.class.getSimpleName();
    private Context context = null;
    /**
     * Guards locations and pendingLocations.
     */
    private Object lock = new Object();
    /**
     * Stays null until the background load in the constructor finishes. Until then addLocation
     * buffers into pendingLocations.
     */
    private ArrayList<UserLocation> locations = null;
    private ArrayList<UserLocation> pendingLocations = new ArrayList<UserLocation>();
    private static LocationLogger instance = null;

    /**
     * The first caller's context is kept and later contexts are ignored.
     */
    public static synchronized LocationLogger getInstance(Context context) {
        if (instance == null) {
            instance = new LocationLogger(context);
        }
        return instance;
    }

    private LocationLogger(final Context appContext) {
        this.context = appContext;
        ExecutorUtil.runInBackground(new Runnable(){

            @Override
            public void run() {
                try {
                    FileInputStream fileInputStream = appContext.openFileInput("locationlog");
                    try {
                        ObjectInputStream is = new ObjectInputStream(fileInputStream);
                        // A file holding another type throws here and is caught below, which leaves
                        // an empty list.
                        ArrayList<UserLocation> locations = (ArrayList<UserLocation>)is.readObject();
                        if (locations != null) {
                            synchronized (LocationLogger.this.lock) {
                                LocationLogger.this.locations = locations;
                            }
                        }
                        is.close();
                    }
                    finally {
                        fileInputStream.close();
                    }
                }
                catch (FileNotFoundException e) {
                    Log.error(TAG, "Exception: " + e.getLocalizedMessage());
                }
                catch (Exception e) {
                    Log.errorWithThrowable(TAG, "Exception", e);
                }
                // This runs on every path, so once loading ends locations is non-null and
                // addLocation stops buffering.
                synchronized (LocationLogger.this.lock) {
                    if (LocationLogger.this.locations == null) {
                        LocationLogger.this.locations = new ArrayList<UserLocation>();
                    }
                }
            }
        });
    }

    /**
     * Rewrites locationlog from the current list. Callers reach it through scheduleSave on a
     * background thread.
     */
    private void saveLocations() {
        try {
            FileOutputStream fos = this.context.openFileOutput("locationlog", 0);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                synchronized (this.lock) {
                    os.writeObject(this.locations);
                }
                os.close();
            }
            finally {
                fos.close();
            }
            Log.verbose(TAG, "Success writing " + this.locations.size() + " locations to '" + "locationlog" + "' to local storage directory");
        }
        catch (Exception e) {
            Log.errorWithThrowable(TAG, "Error writing LocationLogger to " + StringUtil.quote("locationlog"), e);
        }
    }

    private void writeLogFile(List<UserLocation> locations) {
        // Snapshot names look like log__1700000000000. uploadLogs sends every log__ file it finds,
        // so files left from earlier failed uploads are sent again.
        String fileName = String.format("log__%d", System.currentTimeMillis());
        try {
            FileOutputStream fos = this.context.openFileOutput(fileName, 0);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(locations);
                os.close();
            }
            finally {
                fos.close();
            }
            Log.verbose(TAG, "Success writing '" + locations.size() + " locations to '" + fileName + "' to local storage directory");
        }
        catch (Exception e) {
            Log.error(TAG, "Error writing LocationLogger to " + fileName);
        }
    }

    /**
     * Duplicate test keyed on timestamp and coordinates as text, such as "1000:40.0,-73.0". The
     * key set is rebuilt on every call, so cost grows with list size.
     */
    private boolean containsLocation(List<UserLocation> list, UserLocation location) {
        HashMap<String, Boolean> has = new HashMap<String, Boolean>();
        for (UserLocation t : list) {
            has.put(t.getTimestamp() + ":" + t.getLatitude() + "," + t.getLongitude(), true);
        }
        Log.verbose(TAG, "has: " + has);
        return has.get(location.getTimestamp() + ":" + location.getLatitude() + "," + location.getLongitude()) != null;
    }

    private void scheduleSave() {
        ExecutorUtil.runInBackground(new Runnable(){

            @Override
            public void run() {
                LocationLogger.this.saveLocations();
            }
        });
    }

    /**
     * Copies locations under the lock. Then, on a background thread, it writes the copy to a new
     * log__ file and submits every log__ file present.
     */
    private void uploadLogs() {
        final ArrayList<UserLocation> pending = new ArrayList<UserLocation>();
        synchronized (this.lock) {
            pending.addAll(this.locations);
        }
        ExecutorUtil.runInBackground(new Runnable(){

            @Override
            public void run() {
                LocationLogger.this.writeLogFile(pending);
                File[] files = LocationLogger.this.context.getFilesDir().listFiles();
                if (files != null) {
                    for (File file : files) {
                        FileInputStream fis;
                        String filename = file.getName();
                        // Skips locationlog and any other file that is not a snapshot.
                        if (!filename.startsWith("log__")) continue;
                        try {
                            ObjectInputStream is;
                            fis = new FileInputStream(file);
                            try {
                                is = new ObjectInputStream(fis);
                                ArrayList<UserLocation> locations = (ArrayList)is.readObject();
                                if (locations != null) {
                                    LocationLogNetTask task = new LocationLogNetTask();
                                    synchronized (LocationLogger.this.lock) {
                                        task.locations = locations;
                                    }
                                    task.getSuccessMessage(filename);
                                    // the log file is removed once it has been uploaded
                                    task.setSuccessListener(new OkNetworkTask.SuccessListener(){

                                        @Override
                                        public void onSuccess() {
                                            file.delete();
                                        }
                                    });
                                    ExecutorUtil.execute(task);
                                }
                                is.close();
                            }
                            finally {
                                fis.close();
                            }
                            continue;
                        }
                        catch (Exception e) {
                            // An unreadable snapshot is deleted so later scans skip it.
                            file.delete();
                        }
                    }
                }
            }
        });
    }

    /**
     * Null is ignored. Locations added before the initial load finishes are merged in, ahead of
     * the new one, on the first call after it.
     */
    public void addLocation(UserLocation location) {
        if (location == null) {
            return;
        }
        Object object = this.lock;
        synchronized (object) {
            if (this.locations != null) {
                if (!this.pendingLocations.isEmpty()) {
                    this.locations.addAll(this.pendingLocations);
                    this.pendingLocations.clear();
                }
                if (!this.containsLocation(this.locations, location)) {
                    this.locations.add(location);
                }
                M2MSvcConfig config = M2MSvcConfig.getInstance();
                // The oldest entry decides. With an interval of 3600, the upload starts once the
                // first entry is at least an hour old, and the list restarts empty.
                if (config != null && this.locations.size() > 0) {
                    UserLocation loc = this.locations.get(0);
                    if (loc != null && loc.getTimestamp() != null) {
                        long timestamp = loc.getTimestamp();
                        if (System.currentTimeMillis() - timestamp >= (long)config.getLocationLogInterval() * 1000L) {
                            this.uploadLogs();
                            // uploadLogs has already copied the list, so replacing it does not
                            // affect that upload.
                            this.locations = new ArrayList();
                        }
                    }
                }
                // Persists after every accepted call, including duplicates and the fresh empty
                // list.
                this.scheduleSave();
            } else {
                Log.verbose(TAG, "No Locations Yet");
                if (!this.containsLocation(this.pendingLocations, location)) {
                    this.pendingLocations.add(location);
                }
            }
        }
    }
}
