// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Logger): the log
// level of the analytics stand-in's own logging (see GoogleAnalytics).
package com.google.android.gms.analytics;

public interface Logger {
    final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        /**
         * This stub has no ERROR (3) level, unlike the SDK.
         */
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }

    void setLogLevel(int level);
}
