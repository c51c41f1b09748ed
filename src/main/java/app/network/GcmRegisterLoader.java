/*
 * Resolves a GCM registration id on a loader background thread, reusing the id it was given unless
 * a fresh registration is needed; the result is that id, the newly issued one, or an empty string
 * when registration fails with IOException.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegisterLoader extends AsyncTaskLoader<String> {
    GoogleCloudMessaging gcm;
    String senderId;
    String registrationId;
    int appVersion;
    int storedVersion;

    public GcmRegisterLoader(Context context, String senderId, String registrationId, int appVersion, int storedVersion) {
        super(context);
        this.gcm = GoogleCloudMessaging.getInstance(context);
        this.senderId = senderId;
        this.registrationId = registrationId;
        this.appVersion = appVersion;
        this.storedVersion = storedVersion;
    }

    @Override
    public String loadInBackground() {
        Log.i("GCM", "Registering for GCM");
        // Registers again when the app version differs from the version the stored id was issued
        // under, or when no id is stored; registrationId must not be null or isEmpty throws.
        if ((this.appVersion != this.storedVersion) || (this.registrationId.isEmpty())) {
            try {
                this.registrationId = this.gcm.register(this.senderId);
            } catch (IOException e) {
                Log.e("GCM", "Error registering for GCM!");
                Log.e("GCM", e.getMessage());
                this.registrationId = "";
            }
        }

        return this.registrationId;
    }
}
