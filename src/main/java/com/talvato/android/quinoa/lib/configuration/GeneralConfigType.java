package com.talvato.android.quinoa.lib.configuration;

/**
 * Groups of the SDK's settings.
 */
public enum GeneralConfigType {
    NOTIFICATION
}
