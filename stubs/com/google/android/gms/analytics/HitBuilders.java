/*
 * Stand-in for Google Analytics (an analytics service): builds hits as maps of the measurement
 * protocol's parameters. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {}

    public static final class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String value) {
            params.put("&ec", value);
            return this;
        }

        public EventBuilder setAction(String value) {
            params.put("&ea", value);
            return this;
        }

        public EventBuilder setLabel(String value) {
            params.put("&el", value);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static final class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
