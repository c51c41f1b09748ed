/*
 * Stand-in for Google Play services' GCM registration (Play services is a host program these
 * machines lack): register(senderId) returns this app's registration token for that sender, made
 * once and kept in the app's preferences, as a registration stays valid until the app re-registers.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
    private final SharedPreferences tokens;

    private GoogleCloudMessaging(Context context) {
        tokens = context.getSharedPreferences("gcm_standin_tokens", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public synchronized String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String token = tokens.getString(senderId, null);
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            tokens.edit().putString(senderId, token).commit();
        }
        return token;
    }
}
