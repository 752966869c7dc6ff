/*
 * Stand-in for Google Play services' Google Analytics HitBuilders (com.google.android.gms.analytics),
 * which no reachable registry serves. The builders make the same measurement-protocol parameter
 * maps the real ones make, for the stand-in Tracker to log. Only the members the project calls are
 * here.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> map = new HashMap<String, String>();

        protected HitBuilder() {
        }

        public final T set(String paramName, String paramValue) {
            if (paramName != null) {
                map.put(paramName, paramValue);
            }
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            set("&cd" + index, dimension);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
