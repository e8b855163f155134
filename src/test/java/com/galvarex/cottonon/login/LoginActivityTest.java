package com.galvarex.cottonon.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() {
        TestSupport.pointAtBackend();
    }

    @Test
    public void launchStoresConfigAndDismissesOverlay() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("config", () -> App.getSharedPreferences().getString("authUrl", null) != null);
        TestSupport.idleFor(1500);

        assertEquals(0f, activity.findViewById(R.id.loading_view).getAlpha(), 0.01f);
        assertNotNull(activity.findViewById(R.id.fb_button));
        TestSupport.waitFor("device token", () -> App.getSharedPreferences().getString("deviceToken", null) != null);
    }
}
