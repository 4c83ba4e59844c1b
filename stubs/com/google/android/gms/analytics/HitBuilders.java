// Stand-in for Google Analytics' HitBuilders: each builder makes a hit as a map of fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /**
     * The field keys here are plain words, while the real library's hit maps use its own parameter
     * keys, such as "&t" for the hit type.
     */
    public static final String HIT_TYPE = "type";
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";
    public static final String VALUE = "value";

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put(HIT_TYPE, "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put(HIT_TYPE, "event");
        }

        public HitBuilders.EventBuilder setCategory(String category) {
            hit.put(CATEGORY, category);
            return this;
        }

        public HitBuilders.EventBuilder setAction(String action) {
            hit.put(ACTION, action);
            return this;
        }

        public HitBuilders.EventBuilder setLabel(String label) {
            hit.put(LABEL, label);
            return this;
        }

        public HitBuilders.EventBuilder setValue(long value) {
            hit.put(VALUE, String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
