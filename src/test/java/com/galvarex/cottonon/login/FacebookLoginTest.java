/*
 * Logs in through fb_button and checks three results: the auth request the backend server
 * recorded, the Customer singleton and where the activity goes next. setUp resets app preferences,
 * the server's customers and the Facebook session, so each test starts with nobody logged in and
 * no account set.
 */
package com.galvarex.cottonon.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.StandInAccount;
import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.backend.BackendServer;
import com.galvarex.cottonon.model.Customer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** J2: fb_button -> Facebook session -> auth with checkCredentials -> canvas or the prefilled sign-up form. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    @Before
    public void setUp() {
        TestSupport.pointAtBackend();
        TestSupport.SERVER.resetCustomers();
        Session.resetStandIn();
    }

    /**
     * Waits until config has stored authUrl before clicking fb_button.
     */
    private static LoginActivity loginWithFacebook() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("config", () -> App.getSharedPreferences().getString("authUrl", null) != null);
        activity.findViewById(R.id.fb_button).performClick();
        return activity;
    }

    /**
     * The most recent auth request the server recorded.
     */
    private static Map<String, String> lastAuth() {
        List<Map<String, String>> auths = TestSupport.SERVER.getRequests(BackendServer.AUTH_PATH);
        return auths.get(auths.size() - 1);
    }

    @Test
    public void knownUserLandsOnCanvas() {
        // The account id matches the end of the access token checked below.
        Session.setStandInAccount(new StandInAccount("100009876543210", "Sam", "Known", "sam.known@example.com", "female", null));
        LoginActivity activity = loginWithFacebook();
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity below takes
        // it.
        TestSupport.waitFor("canvas", () -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(CanvasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> auth = lastAuth();
        assertEquals("1", auth.get("checkCredentials"));
        assertEquals("fb", auth.get("loginType"));
        assertEquals("standin-fb-token-100009876543210", auth.get("accessToken"));
        Customer customer = Customer.getInstance();
        assertTrue(customer.isLoggedIn() && customer.isFBUser);
        // The customer id the server is expected to give this known account.
        assertEquals("1001", customer.customerID);
    }

    @Test
    public void unknownUserGetsSignUpFormPrefilledFromGraphProfile() {
        // With no account set after the reset, the test expects the profile of Jane Citizen with
        // id 100001234567890.
        LoginActivity activity = loginWithFacebook();
        TestSupport.waitFor("sign-up form", () -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof SignupFragment);
        // One second on the main looper lets the form fill its fields from the profile.
        TestSupport.idleFor(1000);

        assertEquals("1", lastAuth().get("checkCredentials"));
        Customer customer = Customer.getInstance();
        assertEquals("100001234567890", customer.customerID);
        // Gender is kept upper case on the customer, while the spinner below shows "Female".
        assertEquals("FEMALE", customer.gender);
        assertTrue(customer.isFBUser && !customer.isLoggedIn());
        assertEquals("Jane", ((TextView) activity.findViewById(R.id.first_text_field)).getText().toString());
        assertEquals("Citizen", ((TextView) activity.findViewById(R.id.last_text_field)).getText().toString());
        assertEquals("jane.citizen@example.com", ((TextView) activity.findViewById(R.id.email_text_field)).getText().toString());
        assertEquals("Female", ((Spinner) activity.findViewById(R.id.gender_text_field)).getSelectedItem());
        // No activity is started while the sign-up form is open.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
