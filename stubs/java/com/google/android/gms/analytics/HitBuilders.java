// Stand-in for Google Play services analytics (com.google.android.gms.analytics.HitBuilders): the
// builders of app-view, event and timing hits. build() gives the hit's parameter map, named as in
// the Measurement Protocol ("&t" hit type, "&ec"/"&ea"/"&el"/"&ev" for events,
// "&utc"/"&utv"/"&utt"/"&utl" for timings, "&cd<index>" for custom dimensions).
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds hit parameter maps under Measurement Protocol names; each builder sets its hit type in
 * its constructor, and set returns the builder so calls chain.
 */
public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> _params = new LinkedHashMap<String, String>();

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        public final T set(String paramName, String paramValue) {
            if (paramName != null) {
                if (paramValue == null) {
                    _params.remove(paramName);
                }
                else {
                    _params.put(paramName, paramValue);
                }
            }
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(_params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        /**
         * The real AppViewBuilder sends the hit type "screenview"; this stub sends "appview".
         */
        public AppViewBuilder() {
            set("&t", "appview");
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

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            set("&t", "timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("&utc", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("&utv", variable);
        }

        public TimingBuilder setValue(long value) {
            return set("&utt", Long.toString(value));
        }

        public TimingBuilder setLabel(String label) {
            return set("&utl", label);
        }
    }
}
