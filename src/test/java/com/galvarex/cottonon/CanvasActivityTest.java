/*
 * Robolectric tests of CanvasActivity against the backend replacement that TestSupport points the
 * app at, each starting from a fresh login. logIn, which other test classes also call, first
 * downloads the config and then logs in with a fixed access token, polling flags set by the
 * loaders' callbacks. startCanvas then builds and resumes the activity and lets posted work run.
 * The tests drive the tab bar, the More drawer and the back stack. They also check that a tab's
 * title and the start tab survive a rebuild by the pager or the system, and that a
 * version-inactive broadcast shows one dialog.
 */
package com.galvarex.cottonon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.model.Customer;
import com.galvarex.cottonon.views.ConceptualFragment;
import com.galvarex.cottonon.views.WebViewActivity;
import com.galvarex.cottonon.views.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CanvasActivityTest {
    public static final String SAM_TOKEN = "standin-fb-token-100009876543210";

    /** Logs the known customer Sam (Australia, female) in through the backend, loading the content. */
    public static void logIn() {
        TestSupport.pointAtBackend();
        // Clears customers left on the server by earlier tests, so every login starts from the
        // same server state.
        TestSupport.SERVER.resetCustomers();
        // Lambdas can write to an array element but not to a local; index 0 marks the config step
        // and index 1 the login.
        final boolean[] done = new boolean[2];
        DataLoader.downloadConfigData(() -> done[0] = true, null);
        TestSupport.waitFor("config", () -> done[0]);
        Map<String, String> user = new HashMap<>();
        user.put("loginType", "fb");
        user.put("accessToken", SAM_TOKEN);
        // The flag takes the loggedIn result, so a login that fails leaves it false and the wait
        // never passes.
        DataLoader.loadData(user, null, (success, exists, loggedIn) -> done[1] = loggedIn);
        TestSupport.waitFor("login", () -> done[1]);
    }

    public static CanvasActivity startCanvas() {
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class).setup().get();
        // setup runs create, start and resume; idling then lets work posted to the main looper
        // run.
        TestSupport.idleFor(500);
        return activity;
    }

    /** The NavigationFragment of the visible tab. */
    public static NavigationFragment tab(CanvasActivity activity) {
        return (NavigationFragment) activity.getCurrentTabFragment();
    }

    /** Runs the drawer's slide, which moves on as it is drawn (nothing draws here). */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms, with computeScroll after each, give the slide about a second of
        // frames to finish.
        for (int i = 0; i < 20; i++) {
            TestSupport.idleFor(50);
            drawer.computeScroll();
        }
    }

    @Before
    public void setUp() {
        logIn();
    }

    @Test
    public void tabsMoreDrawerAndBackStack() {
        // Contact (202) is hidden from men, as Womens Edit (114) is.
        ContentItemList.getModuleByID("202").propertyControls = ContentItemList.getModuleByID("114").propertyControls;
        Customer.getInstance().gender = "Male";
        CanvasActivity activity = startCanvas();
        ViewPager pager = activity.findViewById(R.id.tab_pager);
        ViewGroup tabBar = activity.findViewById(R.id.tab_bar);
        // Four pages but five tab bar children, because the fifth child is More, which opens the
        // drawer instead of a page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(5, tabBar.getChildCount());
        assertTrue(tabBar.getChildAt(0).isSelected());
        assertEquals("Inspire", ((ConceptualFragment) tab(activity).getViewFragments().get(0)).getTrackTitle());

        tabBar.getChildAt(1).performClick();
        TestSupport.idleFor(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Shop", ((ConceptualFragment) tab(activity).getViewFragments().get(0)).getTrackTitle());
        assertTrue(tabBar.getChildAt(1).isSelected());
        assertFalse(tabBar.getChildAt(0).isSelected());

        // More opens the drawer and leaves the page alone; the hidden Contact is left out.
        tabBar.getChildAt(4).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        settle(drawer);
        ListView more = activity.findViewById(R.id.more_list_view);
        assertTrue(drawer.isDrawerOpen(more));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabBar.getChildAt(1).isSelected());
        // Two entries remain, About Us and FAQ, with Contact left out.
        assertEquals(2, more.getAdapter().getCount());
        assertEquals("About Us", ((TextView) more.getAdapter().getView(0, null, more)).getText().toString());

        // Tapping the second entry starts a web view activity titled FAQ and then closes the
        // drawer.
        more.performItemClick(more.getAdapter().getView(1, null, more), 1, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("FAQ", web.getStringExtra("title"));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(more));

        // A view stacked on a tab fades the tab bar out; back pops it and the bar comes back.
        NavigationFragment shop = tab(activity);
        shop.pushViewFragment((ViewFragment) WebViewFragment.newInstance("html", "<p>Hi</p>"));
        TestSupport.idleFor(500);
        // Pushing a web view onto the Shop tab's stack fades the tab bar fully out; idling lets
        // the fade finish.
        assertEquals(0f, tabBar.getAlpha(), 0.01f);
        activity.onBackPressed();
        TestSupport.idleFor(500);
        // The first back pops the pushed view and leaves only the root. The second, with nothing
        // left to pop, finishes the activity.
        assertEquals(1, shop.getViewFragments().size());
        assertEquals(1f, tabBar.getAlpha(), 0.01f);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabTitleShowsAgainWhenThePagerRebuildsTheTab() {
        CanvasActivity activity = startCanvas();
        ViewGroup tabBar = activity.findViewById(R.id.tab_bar);
        // Tabs 2 and 3 are more than one page from tab 0, beyond what a ViewPager keeps by
        // default. Returning to 0 therefore rebuilds that tab's fragment views.
        for (int tab : new int[] {2, 3, 0}) {
            tabBar.getChildAt(tab).performClick();
            TestSupport.idleFor(500);
        }
        // Child 1 of the navigation fragment's view is taken as its navigation bar, and the title
        // is the last TextView that descendants yields from it.
        View navigationBar = tab(activity).getViewGroup().getChildAt(1);
        String title = null;
        for (View view : TestSupport.descendants(navigationBar))
            if (view instanceof TextView) title = ((TextView) view).getText().toString();
        assertEquals("Inspire", title);
    }

    @Test
    public void startsOnTheGivenTabAndKeepsItWhenRebuilt() {
        // selectedTabIndex 1 starts the canvas on the Shop tab instead of the first tab.
        Intent intent = new Intent(App.CONTEXT, CanvasActivity.class).putExtra("selectedTabIndex", 1);
        ActivityController<CanvasActivity> controller = Robolectric.buildActivity(CanvasActivity.class, intent).setup();
        TestSupport.idleFor(500);
        ViewPager pager = controller.get().findViewById(R.id.tab_pager);
        assertEquals(1, pager.getCurrentItem());

        // The system rebuilds the activity and its fragments, as after a configuration change.
        controller.recreate();
        // After recreate, the restored tab must still show Shop, not the first tab.
        TestSupport.idleFor(500);
        assertEquals("Shop", ((ConceptualFragment) tab(controller.get()).getViewFragments().get(0)).getTrackTitle());
    }

    @Test
    public void anInactiveVersionShowsOneUpgradeDialogAtATime() {
        ActivityController<CanvasActivity> controller = Robolectric.buildActivity(CanvasActivity.class).setup();
        // Pausing and resuming before the broadcast checks that one broadcast still yields exactly
        // one dialog after the activity has resumed twice.
        controller.pause().resume();
        BroadcastCenter.getInstance().postBroadcast("VersionInactive", null);
        TestSupport.idleFor(100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
