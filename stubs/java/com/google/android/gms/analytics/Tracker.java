// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Tracker): keeps the
// fields set on it (tracking id "&tid", screen name "&cd", anything given to set) and adds them to
// each hit it sends; the hits are kept and logged by GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics _analytics;
    private final Map<String, String> _fields = new LinkedHashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (value == null) {
            _fields.remove(key);
        }
        else {
            _fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new LinkedHashMap<String, String>(_fields);
        }
        if (params != null) {
            hit.putAll(params);
        }
        _analytics.record(hit);
    }
}
