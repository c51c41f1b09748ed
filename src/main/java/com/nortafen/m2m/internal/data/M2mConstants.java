package com.nortafen.m2m.internal.data;

import android.os.Build;

import com.nortafen.m2m.data.Constants_BuildGenerated;

/**
 * Flags here are computed once, when the class loads, from the running device's API level.
 */
public final class M2mConstants extends Constants_BuildGenerated
{
    /** {@link Boolean} Value of <code>true</code> if the running device supports honeycomb or newer API */
    public static final boolean isHoneycombOrNewer = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;

    static {
        int api = Build.VERSION.SDK_INT;
    }

    public static enum initReason {M2M_START, M2M_PUBLISHER_USER_ID, M2M_WAIT_FOR_READY, M2M_OTHER,M2M_STOP,M2M_SCANSENSE};
}
