// Stand-in for Google Play services analytics (com.google.android.gms.analytics.GoogleAnalytics).
// Nothing is sent to Google: every hit a Tracker sends is kept, in order, in a static list that a
// test or a run reads with getStandInHits(), and is logged with android.util.Log (tag "GAStandIn")
// at the logger's level.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    static final String TAG = "GAStandIn";

    private static GoogleAnalytics sInstance;
    private static final List<Map<String, String>> sHits = new ArrayList<Map<String, String>>();

    private final StandInLogger _logger = new StandInLogger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Only logs here, unlike the SDK, which uses the period to batch the dispatch of hits.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        log(Logger.LogLevel.VERBOSE, "Local dispatch period set to " + dispatchPeriodInSeconds + " s");
    }

    public Logger getLogger() {
        return _logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    // ---- Stand-in controls (not part of the SDK) ----

    /** A copy of every hit sent so far, oldest first; each hit is its parameter map ("&t", "&cd1", ...). */
    public static List<Map<String, String>> getStandInHits() {
        synchronized (sHits) {
            List<Map<String, String>> copy = new ArrayList<Map<String, String>>(sHits.size());
            for (Map<String, String> hit : sHits) {
                copy.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(hit)));
            }
            return copy;
        }
    }

    public static void clearStandInHits() {
        synchronized (sHits) {
            sHits.clear();
        }
    }

    // ---- Internals ----

    void record(Map<String, String> hit) {
        synchronized (sHits) {
            sHits.add(new LinkedHashMap<String, String>(hit));
        }
        log(Logger.LogLevel.INFO, "Hit kept: " + hit);
    }

    void log(int level, String message) {
        if (level < _logger.getLogLevel()) {
            return;
        }
        switch (level) {
            case Logger.LogLevel.VERBOSE:
                Log.v(TAG, message);
                break;
            case Logger.LogLevel.INFO:
                Log.i(TAG, message);
                break;
            case Logger.LogLevel.WARNING:
                Log.w(TAG, message);
                break;
            default:
                Log.e(TAG, message);
                break;
        }
    }

    private static class StandInLogger implements Logger {
        private volatile int _level = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            _level = level;
        }

        public int getLogLevel() {
            return _level;
        }
    }
}
