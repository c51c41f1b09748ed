package com.talvato.android.quinoa.lib.users;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;

import java.util.UUID;

/**
 * The SDK's id for the user of this install: made on first use and kept in the SDK's preferences.
 */
public class UserDataManager {

    private static final String PREFS_NAME = "quinoa_user";
    private static final String KEY_USER_ID = "user_id";

    private final SharedPreferences prefs;

    public UserDataManager(QuinoaContext quinoaContext) {
        prefs = quinoaContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized String getUserId() {
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }
}
