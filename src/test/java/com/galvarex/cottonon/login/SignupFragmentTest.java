/*
 * Tests the sign-up form that SignupFragment shows inside LoginActivity: a full registration,
 * country-dependent state fields and date focus, validation alerts, a refused sign-up, recreation
 * mid-request, drawing of LoginTextField's mandatory marker, and the privacy-policy terms fetch.
 * setUp resets app state, the server's customers and analytics hits, builds the activity and waits
 * for config; most tests then call openForm before touching fields. Alert messages are checked
 * against the strings that config stored in preferences, read through setting().
 */
package com.galvarex.cottonon.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.backend.BackendServer;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.views.WebViewActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

/** J3 sign-up form and J4 privacy policy, both on SignupFragment. */
@RunWith(RobolectricTestRunner.class)
public class SignupFragmentTest {
    /**
     * Kept for recreate(), after which controller.get() returns the new activity while the field
     * below still holds the first one.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() {
        TestSupport.pointAtBackend();
        TestSupport.SERVER.resetCustomers();
        GoogleAnalytics.clearStandInHits();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        TestSupport.waitFor("config", () -> App.getSharedPreferences().getString("authUrl", null) != null);
    }

    /**
     * Clicking signup_button puts SignupFragment in the container; one more second lets the form
     * settle.
     */
    private void openForm() {
        view(R.id.signup_button).performClick();
        TestSupport.waitFor("sign-up form", () -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof SignupFragment);
        TestSupport.idleFor(1000);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * Selects the position whose item equals the text, then asserts the selection, so an item the
     * spinner lacks fails here.
     */
    private void choose(int id, String item) {
        Spinner spinner = (Spinner) view(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        }
        // 100 ms on the main looper lets queued work from the selection run before the assertion.
        TestSupport.idleFor(100);
        assertEquals(item, spinner.getSelectedItem());
    }

    /**
     * Message of the most recent alert dialog.
     */
    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Config strings live in preferences; null when a key is missing.
     */
    private static String setting(String key) {
        return App.getSharedPreferences().getString(key, null);
    }

    /**
     * Every auth request the server recorded; sign-ups are sent there.
     */
    private static List<Map<String, String>> auths() {
        return TestSupport.SERVER.getRequests(BackendServer.AUTH_PATH);
    }

    @Test
    public void signUpRegistersCustomerAndOpensCanvas() {
        openForm();
        type(R.id.first_text_field, "Alex");
        type(R.id.last_text_field, "Sample");
        type(R.id.email_text_field, "alex@example.com");
        choose(R.id.gender_text_field, "Male");
        choose(R.id.country_text_field, "Australia");
        choose(R.id.state_text_field_au, "VIC");
        type(R.id.dd_text_field, "15");
        type(R.id.mm_text_field, "03");
        type(R.id.yyyy_text_field, "1990");
        ((CheckBox) view(R.id.sms_notification_button)).setChecked(true);
        ((CheckBox) view(R.id.privacy_accept_button)).setChecked(true);
        // Only sms_notification_button is checked, so the server record should have SMS on and
        // email off.
        view(R.id.activate_button).performClick();

        TestSupport.waitFor("canvas", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CanvasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The new customer is looked up by the vendorId this device sends.
        Map<String, Object> customer = TestSupport.SERVER.findCustomerByVendorId(Device.UNIQUE_ID);
        assertEquals("Alex", customer.get("FirstName"));
        assertEquals("AU", customer.get("CountryCode"));
        assertEquals("VIC", customer.get("State"));
        // Day 15, month 03 and year 1990 as typed are stored year first as "1990-03-15".
        assertEquals("1990-03-15", customer.get("DOB"));
        assertEquals("Male", customer.get("Gender"));
        assertEquals(true, customer.get("smsNotifications"));
        assertEquals(false, customer.get("emailNotification"));
    }

    @Test
    public void stateFieldFollowsCountryAndDateFieldsMoveFocusOn() {
        openForm();
        // Before a country is chosen the free-text state field shows; Australia swaps it for the
        // AU state spinner.
        assertEquals(View.VISIBLE, view(R.id.state_text_field).getVisibility());
        choose(R.id.country_text_field, "Australia");
        assertEquals(View.GONE, view(R.id.state_text_field).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.state_text_field_au).getVisibility());
        choose(R.id.state_text_field_au, "NSW");
        choose(R.id.country_text_field, "New Zealand");
        assertEquals(View.VISIBLE, view(R.id.state_text_field).getVisibility());
        assertEquals(View.GONE, view(R.id.state_text_field_au).getVisibility());
        // Leaving Australia puts the AU spinner back on its "STATE" placeholder.
        assertEquals("STATE", ((Spinner) view(R.id.state_text_field_au)).getSelectedItem());

        TextView dd = (TextView) view(R.id.dd_text_field);
        dd.requestFocus();
        // One digit keeps focus; the second digit appended below moves it on to the month.
        dd.setText("1");
        assertTrue(dd.hasFocus());
        dd.append("5");
        assertTrue(view(R.id.mm_text_field).hasFocus());
        type(R.id.mm_text_field, "03");
        assertTrue(view(R.id.yyyy_text_field).hasFocus());
        // Two digits in the year keep focus there, while two in the day or month moved it on.
        type(R.id.yyyy_text_field, "19");
        assertTrue(view(R.id.yyyy_text_field).hasFocus());
    }

    @Test
    public void checksStopSubmissionWithTheirMessages() {
        openForm();
        int auths = auths().size();
        // The original network is saved so it can be restored after testing the no-network alert.
        ConnectivityManager connectivity = (ConnectivityManager) App.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        view(R.id.activate_button).performClick();
        assertEquals(setting("emNetworkUnavailableSubmit"), latestAlert());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        view(R.id.activate_button).performClick();
        // With the network back, the next check is acceptance of the terms.
        assertEquals(setting("emTCAcceptance"), latestAlert());

        ((CheckBox) view(R.id.privacy_accept_button)).setChecked(true);
        view(R.id.activate_button).performClick();
        // With the terms accepted, the empty required fields are the next check.
        assertEquals(setting("emRequiredFieldEmpty"), latestAlert());
        TestSupport.idleFor(500);
        // After 500 ms, no auth request was sent by any of the three refused submissions.
        assertEquals(auths, auths().size());
    }

    @Test
    public void refusedSignUpShowsFailureMessage() {
        openForm();
        // New Zealand shows the free-text state field, which receives "Auckland".
        type(R.id.email_text_field, "not-an-email");
        choose(R.id.country_text_field, "New Zealand");
        type(R.id.state_text_field, "Auckland");
        ((CheckBox) view(R.id.privacy_accept_button)).setChecked(true);
        int auths = auths().size();
        view(R.id.activate_button).performClick();

        // Waits for both the hidden loading view and a recorded request, so the alert comes from
        // the server's answer.
        TestSupport.waitFor("refusal", () -> view(R.id.loading_view).getVisibility() == View.GONE && auths().size() > auths);
        assertEquals(setting("emRegisterFailure"), latestAlert());
        // Index auths is the request this submission sent.
        Map<String, String> request = auths().get(auths);
        assertEquals("NZ", request.get("userCountry"));
        assertEquals("Auckland", request.get("userState"));
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void rotatingWhileSigningUpKeepsTheForm() {
        openForm();
        type(R.id.email_text_field, "not-an-email");
        choose(R.id.country_text_field, "New Zealand");
        ((CheckBox) view(R.id.privacy_accept_button)).setChecked(true);
        // The loading view of the first fragment, taken before recreation; the test waits for it
        // to hide once the answer comes.
        View loading = activity.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.loading_view);
        view(R.id.activate_button).performClick();
        // Recreated while the sign-up request is still in flight.
        controller.recreate();

        TestSupport.waitFor("answer", () -> loading.getVisibility() == View.GONE);
        // The new activity's container still holds a SignupFragment.
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.container) instanceof SignupFragment);
    }

    @Test
    public void mandatoryMarkerStaysPastTheRightEdgeWhenTextScrolls() {
        LoginTextField field = new LoginTextField(activity);
        field.setMandatory(true);
        // A 200 by 40 field scrolled 300 pixels to the right.
        field.layout(0, 0, 200, 40);
        field.scrollTo(300, 0);
        float[] left = new float[1];
        // Records the x of each bitmap drawn, which is where the mandatory marker lands.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
                left[0] = x;
            }
        };
        // As the parent does before drawing a scrolled view.
        canvas.translate(-300, 0);
        field.draw(canvas);
        // The marker's x minus the 300-pixel scroll should be 200 + 5 dp, so it sits 5 dp past the
        // visible right edge however far the text scrolls.
        assertEquals(200 + Device.toPixels(5), left[0] - 300, 0);
    }

    @Test
    public void mandatoryFieldsDrawWithAModernTargetSdk() {
        openForm();
        LoginTextField field = new LoginTextField(activity);
        field.setMandatory(true);
        field.layout(0, 0, 200, 40);
        // What the platform sets from an app's target SDK of 28 or later.
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", from(int.class, 28));
        try {
            // No assertions: the test passes when both views draw without throwing.
            view(R.id.country_text_field).draw(new Canvas());
            field.draw(new Canvas());
        } finally {
            ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", from(int.class, 22));
        }
    }

    @Test
    public void privacyButtonShowsFetchedTerms() {
        openForm();
        // A "Privacy" timing hit labelled "Succeed" shows the terms were fetched before the button
        // is clicked.
        TestSupport.waitFor("terms", () -> GoogleAnalytics.getStandInHits().stream()
                .anyMatch(hit -> "Privacy".equals(hit.get("&utv")) && "Succeed".equals(hit.get("&utl"))));
        view(R.id.show_privacy_button).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Privacy Policy", intent.getStringExtra("title"));
        // The fetched terms are passed as HTML in the intent for WebViewActivity to show.
        assertTrue(intent.getStringExtra("html").contains("<h1>Privacy Policy</h1>"));
    }

    @Test
    public void failedTermsFetchShowsAlert() throws Exception {
        // The socket closes at the end of the block, leaving a port where connections are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Set before openForm so the form's terms fetch goes to the closed port.
        App.getSharedPreferences().edit().putString("termsConditionsUrl", "http://127.0.0.1:" + closedPort + "/terms").commit();
        openForm();
        TestSupport.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(setting("emTermsConditionsFailure"), latestAlert());
        view(R.id.show_privacy_button).performClick();
        // With no terms fetched, the privacy button starts no activity.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
