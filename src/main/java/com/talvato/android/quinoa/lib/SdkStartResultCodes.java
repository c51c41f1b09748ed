/*
 * Holds integer constants reporting the outcome of starting the SDK: zero means success, and each
 * failure reason has its own value from one to thirteen.
 */
package com.talvato.android.quinoa.lib;

/**
 * Result codes for initialisation of the SDK
 */
@SuppressWarnings("unused")
public final class SdkStartResultCodes {

    /**
     * Private and empty, so this final class cannot be instantiated and only holds static
     * constants.
     */
    private SdkStartResultCodes() {

    }

    /**
     * Only success is zero, so a non-zero code always signals failure.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_UNKNOWN_FAILURE = 1;
    public static final int RESULT_ANDROID_VERSION_TOO_OLD = 2;
    public static final int RESULT_SDK_OPTED_OUT = 3;
    public static final int RESULT_DEACTIVATED_REMOTELY = 4;
    public static final int RESULT_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE = 5;
    public static final int RESULT_LOCATION_PERMISSION_DENIED = 6;
    public static final int RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION_DENIED = 7;
    public static final int RESULT_NO_USER_ID = 8;
    public static final int RESULT_INCOMPATIBLE_DATES = 9;
    public static final int RESULT_ANDROID_P = 10;
    public static final int RESULT_USER_DATA_OPTOUT = 11;
    public static final int RESULT_BAD_AREA_STOP_ONE_WEEK = 12;
    public static final int RESULT_INVALID_MORE_INFO_ACTIVITY = 13;
}
