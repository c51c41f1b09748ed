package com.talvato.android.quinoa.lib.configuration;

/**
 * The SDK's settings. A setting is read from the system property
 * "quinoa.&lt;type&gt;.&lt;key&gt;" (type in lower case, e.g. quinoa.notification.restrictedStartTimeHour);
 * without one the caller's default applies. The default's type gives the value's type.
 */
public enum ConfigProvider {
    INSTANCE;

    @SuppressWarnings("unchecked")
    public <T> T getGeneralConfigValue(GeneralConfigType type, String key, T defaultValue) {
        String value = System.getProperty("quinoa." + type.name().toLowerCase() + "." + key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(value.trim());
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(value.trim());
        }
        return (T) value;
    }
}
