package com.talvato.android.quinoa.lib;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * The SDK's state: the checks a start must pass, and whether survey notifications may be shown.
 */
public class SdkManager {

    private static final String PREFS_NAME = "quinoa_sdk";
    private static final String KEY_START_RESULT = "start_result";

    private final QuinoaContext quinoaContext;
    private final SharedPreferences prefs;

    public SdkManager(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
        prefs = quinoaContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Runs the start check and keeps its result, one of SdkStartResultCodes: the SDK needs the
     * location permission.
     */
    int start() {
        int result;
        if (ContextCompat.checkSelfPermission(quinoaContext.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result = SdkStartResultCodes.RESULT_LOCATION_PERMISSION_DENIED;
        } else {
            result = SdkStartResultCodes.RESULT_SUCCESS;
        }
        prefs.edit().putInt(KEY_START_RESULT, result).apply();
        return result;
    }

    /**
     * Survey notifications are shown only while the last start succeeded.
     */
    public boolean canShowSurveyNotifications() {
        return prefs.getInt(KEY_START_RESULT, SdkStartResultCodes.RESULT_UNKNOWN_FAILURE)
                == SdkStartResultCodes.RESULT_SUCCESS;
    }
}
