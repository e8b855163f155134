package com.galvarex.cottonon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.galvarex.cottonon.backend.BackendServer;
import com.galvarex.cottonon.model.Customer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the backend replacement once, points the app at it and waits on the main looper. */
public final class TestSupport {
    public static final BackendServer SERVER;

    static {
        try {
            // Started when the class is first used, and shared by every test in the run. Tests
            // therefore reset the server state they change themselves. A static initializer cannot
            // throw a checked exception, so start() failures are wrapped and the class fails to
            // load.
            SERVER = new BackendServer().start();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private TestSupport() {
    }

    /** Fresh app state for a test: settings point at the backend, nobody is logged in. */
    public static void pointAtBackend() {
        // A device has an ANDROID_ID, which the app sends as vendorId; Robolectric's has none.
        Settings.Secure.putString(App.CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // clear() drops anything an earlier test stored. commit() writes at once, so the app reads
        // the new configUrl on its very next access.
        App.getSharedPreferences().edit().clear().putString("configUrl", SERVER.getConfigUrl()).commit();
        // Drops the cached customer so a previous test's login does not carry over.
        setStatic(Customer.class, "INSTANCE", null);
        setStatic(App.class, "_versionAlertShowing", false);
    }

    /**
     * Reaches private static fields. A wrong name fails the test with a RuntimeException instead
     * of being ignored.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Runs the main looper, letting the network and background threads work, until done. */
    public static void waitFor(String what, Callable<Boolean> done) {
        // 20000 ms ceiling. done is checked before any idling, so a condition that is already true
        // returns at once.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                // idle() runs what is queued on the main looper. The 20 ms sleep gives background
                // threads real time to post their results.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError error) {
            throw error;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** An accurate GPS fix, as a device gets one. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The view and all the views inside it. */
    public static List<View> descendants(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(descendants(((ViewGroup) view).getChildAt(i)));
        return all;
    }

    /**
     * Advances the looper's own clock and runs delayed tasks due within millis, without sleeping
     * in real time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
