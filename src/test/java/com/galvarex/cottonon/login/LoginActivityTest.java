/*
 * Launches LoginActivity against the backend server and checks its start-up paths. The first
 * launch stores config, fades the loading overlay and stores a device token. A recreated activity
 * keeps its login screen. An archived logged-in customer goes straight to the canvas. An inactive
 * version shows an upgrade dialog, and resuming past a refresh deadline fetches content and config
 * again. setUp only resets app state; the server's request log is not cleared, so tests compare
 * counts taken before they act.
 */
package com.galvarex.cottonon.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.backend.BackendServer;
import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.model.Customer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() {
        TestSupport.pointAtBackend();
    }

    /**
     * Number of requests the server recorded for the path so far.
     */
    private static int requests(String path) {
        return TestSupport.SERVER.getRequests(path).size();
    }

    @Test
    public void launchStoresConfigAndDismissesOverlay() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("config", () -> App.getSharedPreferences().getString("authUrl", null) != null);
        // 1.5 s on the main looper lets the loading overlay fade to an alpha near 0.
        TestSupport.idleFor(1500);

        assertEquals(0f, activity.findViewById(R.id.loading_view).getAlpha(), 0.01f);
        assertNotNull(activity.findViewById(R.id.fb_button));
        TestSupport.waitFor("device token", () -> App.getSharedPreferences().getString("deviceToken", null) != null);
        // Nobody is logged in: the login screen stays.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void recreatedActivityRestoresLoginScreen() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.recreate();
        assertNotNull(controller.get().findViewById(R.id.fb_button));
    }

    @Test
    public void loggedInCustomerGoesStraightToCanvasAndRefreshesContent() {
        // Logged in on an earlier run: the customer comes back from the archive.
        Customer.getInstance().setIsLoggedIn(true);
        // Saving and then clearing INSTANCE makes the activity read the customer back from the
        // archive, as after a restart.
        Customer.save();
        TestSupport.setStatic(Customer.class, "INSTANCE", null);
        // Count before launch, so the content refresh below shows up as a larger count.
        int auths = requests(BackendServer.AUTH_PATH);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("canvas", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 would show a missing extra; tab 0 is expected.
        assertEquals(0, started.getIntExtra("selectedTabIndex", -1));
        // The login activity finishes itself once the canvas is started.
        assertTrue(activity.isFinishing());
        TestSupport.waitFor("content refresh", () -> requests(BackendServer.AUTH_PATH) > auths);
        // Index auths is the first auth request sent after the count, the one the refresh made.
        assertEquals(Device.UNIQUE_ID, TestSupport.SERVER.getRequests(BackendServer.AUTH_PATH).get(auths).get("vendorId"));
    }

    @Test
    public void inactiveVersionShowsUpgradeDialog() {
        // Only "9.9" is active; the finally block restores the server even when an assertion
        // fails.
        TestSupport.SERVER.setActiveVersions("9.9");
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            TestSupport.waitFor("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

            assertEquals("Your current version of the app is not active any more. Please upgrade to the latest version.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        } finally {
            TestSupport.SERVER.setActiveVersions((String[]) null);
        }
    }

    @Test
    public void resumingPastRefreshDeadlinesUpdatesContentAndConfig() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        TestSupport.waitFor("config", () -> App.getSharedPreferences().getString("authUrl", null) != null);
        // Counts taken once config is in, so only requests made by the resumes are counted.
        int auths = requests(BackendServer.AUTH_PATH);
        int configs = requests(BackendServer.CONFIG_PATH);
        long now = System.currentTimeMillis();

        // No deadline recorded (0) or one still ahead: resuming refreshes nothing.
        resumeWithDeadlines(controller, 0, now + 60000);
        resumeWithDeadlines(controller, now + 60000, 0);
        // Both deadlines passed while paused: content and config are fetched again.
        App.getSharedPreferences().edit().putString("emEmptyView", "stale").commit();
        // "stale" in emEmptyView is overwritten only by a fresh config, which the wait below
        // detects.
        resumeWithDeadlines(controller, now - 1000, now - 1000);

        TestSupport.waitFor("config refresh", () -> !"stale".equals(App.getSharedPreferences().getString("emEmptyView", null)));
        TestSupport.waitFor("content refresh", () -> requests(BackendServer.AUTH_PATH) > auths);
        // Exactly one more auth and one more config request, so the two earlier resumes fetched
        // nothing.
        assertEquals(auths + 1, requests(BackendServer.AUTH_PATH));
        assertEquals(configs + 1, requests(BackendServer.CONFIG_PATH));
    }

    /**
     * Sets both static fire dates, then pauses and resumes so the activity compares them with the
     * current time.
     */
    private static void resumeWithDeadlines(ActivityController<LoginActivity> controller, long content, long config) {
        DataLoader.contentRefreshTimerFireDate = content;
        DataLoader.configRefreshTimerFireDate = config;
        controller.pause().resume();
    }
}
