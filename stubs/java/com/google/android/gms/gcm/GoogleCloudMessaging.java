// Stand-in for Google Play services (com.google.android.gms.gcm.GoogleCloudMessaging): push
// registration. The GCM servers are not reachable here, so register makes a registration id once
// for this install (and sender ids) and keeps it in the stand-in's SharedPreferences; later calls
// answer the same id until the app's data is cleared.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class GoogleCloudMessaging {
    private static final String TAG = "GCMStandIn";
    private static final String PREFS = "com.google.android.gms.gcm.standin";

    private static GoogleCloudMessaging sInstance;

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        // One instance per application object (a new process, or a new Robolectric test, gets its own).
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance._context != application) {
            sInstance = new GoogleCloudMessaging(application);
        }
        return sInstance;
    }

    /** Blocking, like the real call: it must not run on the main thread. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        String[] sorted = senderIds.clone();
        Arrays.sort(sorted);
        String key = "registration_id:" + String.join(",", sorted);
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String registrationId = prefs.getString(key, null);
            if (registrationId == null) {
                byte[] random = new byte[105];
                new SecureRandom().nextBytes(random);
                registrationId = "APA91b" + Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(key, registrationId).commit();
                Log.i(TAG, "Registered this install for " + key.substring(16) + ": " + registrationId);
            }
            return registrationId;
        }
    }
}
