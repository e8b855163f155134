/*
 * Robolectric tests of receiving and following a push message. The message is delivered as a
 * broadcast to the app's receiver, which leaves its data in App.GCM_DIC and posts a notification.
 * When the canvas is opened from that notification, or handed a new intent while running, it sends
 * a read receipt to the backend and acts on the link. setUp logs in and clears GCM_DIC so that no
 * earlier message is handled.
 */
package com.galvarex.cottonon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.model.ImageType;
import com.galvarex.cottonon.views.ConceptualFragment;
import com.galvarex.cottonon.views.LookBookFragment;
import com.galvarex.cottonon.views.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {
    @Before
    public void setUp() {
        CanvasActivityTest.logIn();
        App.GCM_DIC = null;
    }

    /** A GCM message as Play services hands it to the manifest's receiver. */
    private static void push(String id, String link, String extern) {
        // The package and category limit the broadcast to this app's receiver; id, link and extern
        // are what the tests vary.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.galvarex.cottonon")
                .setPackage(App.CONTEXT.getPackageName())
                .putExtra("id", id).putExtra("link", link).putExtra("message", "News").putExtra("extern", extern);
        App.CONTEXT.sendBroadcast(message);
        TestSupport.idleFor(10);
    }

    /** The notification tapped while the canvas runs. */
    private static void pushTo(ActivityController<CanvasActivity> canvas, String id, String link, String extern) {
        push(id, link, extern);
        // A plain canvas intent with no extras of its own is handed to the running activity, as a
        // tap on the notification would do.
        canvas.newIntent(new Intent(App.CONTEXT, CanvasActivity.class));
    }

    private static Map<String, String> waitForReceipt(int count) {
        // Waits until the server holds at least count receipts, then returns the count-th one,
        // counting from 1.
        TestSupport.waitFor("read receipt", () -> TestSupport.SERVER.getReadReceipts().size() >= count);
        return TestSupport.SERVER.getReadReceipts().get(count - 1);
    }

    /** The fragment on top of the Inspire tab, where push content lands, after the 300 ms delay. */
    private static ViewFragment shown(CanvasActivity activity) {
        TestSupport.idleFor(500);
        List<ViewFragment> stack = CanvasActivityTest.tab(activity).getViewFragments();
        return stack.get(stack.size() - 1);
    }

    @Test
    public void notificationOpensCanvasWhichSendsReceiptAndShowsLinkedView() {
        int receipts = TestSupport.SERVER.getReadReceipts().size();
        push("77", "app://view/Shop", null);
        // The receiver keeps the message's data in App.GCM_DIC until the canvas handles it, after
        // which it is null again.
        assertEquals("app://view/Shop", App.GCM_DIC.getString("link"));

        NotificationManager manager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's tap intent targets the canvas, which is then cold-started from it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CanvasActivity.class.getName(), open.getComponent().getClassName());

        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class, open).setup().get();
        assertEquals("77", waitForReceipt(receipts + 1).get("pushNotificationId"));
        assertEquals("Shop", ((ConceptualFragment) shown(activity)).getTrackTitle());
        assertNull(App.GCM_DIC);
    }

    @Test
    public void runningCanvasFollowsEachKindOfLink() {
        ActivityController<CanvasActivity> controller = Robolectric.buildActivity(CanvasActivity.class).setup();
        CanvasActivity activity = controller.get();
        Application application = (Application) App.CONTEXT;
        int receipts = TestSupport.SERVER.getReadReceipts().size();

        String page = TestSupport.SERVER.getBaseUrl() + "/files/pages/newin.html";
        pushTo(controller, "1", page, "no");
        assertEquals("1", waitForReceipt(receipts + 1).get("pushNotificationId"));
        // A link not marked external opens in a WebViewFragment whose module carries the link as
        // an ImageType.
        assertEquals(page, ((ImageType) ((WebViewFragment) shown(activity)).module.moduleData).link);

        // With extern set to "YES", the link leaves the app as an activity started for that URL.
        pushTo(controller, "2", "http://shop.example/sale", "YES");
        assertEquals("http://shop.example/sale", shadowOf(application).getNextStartedActivity().getDataString());

        // The applestore link opens the app's store listing.
        pushTo(controller, "3", "applestore", null);
        assertEquals("https://play.google.com/store/apps/details?id=com.galvarex.cottonon",
                shadowOf(application).getNextStartedActivity().getDataString());

        // A module the app doesn't have yet is fetched with the content first.
        ContentItemList.getInstance().getItemsDictionary().remove("108");
        // touchContent makes the server's content newer, so the canvas fetches content again and
        // gets module 108 back before showing it.
        TestSupport.SERVER.touchContent();
        pushTo(controller, "4", "app://module/108", null);
        TestSupport.waitFor("module 108", () -> ContentItemList.getModuleByID("108") != null);
        assertTrue(shown(activity) instanceof LookBookFragment);
        // The look book sits on the tab's root, two fragments in all; the last wait checks that
        // all four pushes sent a receipt.
        assertEquals(2, CanvasActivityTest.tab(activity).getViewFragments().size());
        waitForReceipt(receipts + 4);
    }
}
