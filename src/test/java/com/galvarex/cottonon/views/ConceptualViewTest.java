/*
 * Robolectric tests cover ConceptualView, the module list under the Inspire tab (first) and the
 * Shop tab (second). setUp logs in, replaces GATrackerHelper's CUSTOM_DIMENSIONS with an empty map
 * and starts the canvas activity. The helpers read module ids from the adapter, build new cells,
 * reach a cell's ThumbButton, tap a cell and come back, and wait for a 96-pixel thumbnail. Other
 * tests feed location fixes, change the server's customer, post a content refresh and check what
 * each list shows, hides or locks, and which analytics hits a tap records.
 */
package com.galvarex.cottonon.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.CanvasActivityTest;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.ViewFragment;
import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.model.ContainerView;
import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.model.ImageType;
import com.galvarex.cottonon.model.Module;
import com.galvarex.cottonon.model.Views;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConceptualViewTest {
    /**
     * Started once per test in setUp; there is no tearDown here.
     */
    private CanvasActivity activity;

    @Before
    public void setUp() {
        CanvasActivityTest.logIn();
        TestSupport.setStatic(GATrackerHelper.class, "CUSTOM_DIMENSIONS", new HashMap<Integer, String>());
        activity = CanvasActivityTest.startCanvas();
    }

    private ConceptualView list() {
        // The list inside the first view fragment of whichever tab is current.
        return (ConceptualView) CanvasActivityTest.tab(activity).getViewFragments().get(0).getView().findViewById(R.id.list_view);
    }

    /**
     * Module ids in adapter order.
     */
    private static List<String> ids(ConceptualView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Module) list.getAdapter().getItem(i)).moduleID);
        return ids;
    }

    private static ModuleCell cell(ConceptualView list, int position) {
        // Passing null as convertView builds a new cell each call; the recycling test passes an
        // existing cell to getView itself.
        return (ModuleCell) list.getAdapter().getView(position, null, list);
    }

    private static ThumbButton thumb(ModuleCell cell) {
        // A cell's first child is a group holding the inline WebView at index 0 and the
        // ThumbButton at index 1.
        return (ThumbButton) ((ViewGroup) cell.getChildAt(0)).getChildAt(1);
    }

    /** Taps the cell, returns what the tab then shows on top and goes back to the list. */
    private ViewFragment open(ConceptualView list, int position) {
        // Back is pressed only when the tap stacked a new fragment; when nothing opens, such as a
        // locked module or an external link, the returned top is the list's own fragment.
        cell(list, position).getChildAt(0).performClick();
        TestSupport.idleFor(500);
        List<ViewFragment> stack = CanvasActivityTest.tab(activity).getViewFragments();
        ViewFragment top = stack.get(stack.size() - 1);
        if (stack.size() > 1) {
            activity.onBackPressed();
            TestSupport.idleFor(500);
        }
        return top;
    }

    private static void waitForThumbnail(ThumbButton button) {
        // The wait ends only when the drawable is a BitmapDrawable 96 pixels wide; any other
        // drawable or width keeps it waiting.
        TestSupport.waitFor("thumbnail", () -> button.getImageView().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) button.getImageView().getDrawable()).getBitmap().getWidth() == 96);
    }

    private void showShop() {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        TestSupport.idleFor(500);
    }

    /**
     * The 100 ms idle lets the location listeners apply the fix before the caller reads the list.
     */
    private static void moveTo(double latitude, double longitude) {
        shadowOf((LocationManager) App.CONTEXT.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(TestSupport.fix(latitude, longitude));
        TestSupport.idleFor(100);
    }

    @Test
    public void listShowsArchivedThumbnailsGifsInlineHtmlAndEmptyLabel() {
        ConceptualView inspire = list();
        // In-store Exclusive (113) waits for a location fix.
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107"), ids(inspire));

        // Thumbnails are fetched once and archived; a cell made later takes the archived one.
        waitForThumbnail(thumb(cell(inspire, 0)));
        assertTrue(Archiver.exist("thumb_welcome_off.png"));
        // Requests are counted before the second cell is built; an unchanged count afterwards
        // shows that cell took the archived copy.
        int fetched = TestSupport.SERVER.getRequests("/files/thumbs/thumb_welcome_off.png").size();
        waitForThumbnail(thumb(cell(inspire, 0)));
        assertEquals(fetched, TestSupport.SERVER.getRequests("/files/thumbs/thumb_welcome_off.png").size());

        ThumbButton gif = thumb(cell(inspire, 2));
        TestSupport.waitFor("gif", () -> gif.getImageView().getDrawable() instanceof AnimationDrawable);
        // The GIF is decoded into an AnimationDrawable that is already running.
        assertTrue(((AnimationDrawable) gif.getImageView().getDrawable()).isRunning());

        // Position 1 is the inline HTML module: its WebView shows and its thumbnail is hidden.
        ModuleCell accordion = cell(inspire, 1);
        WebView web = (WebView) ((ViewGroup) accordion.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, thumb(accordion).getVisibility());
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<h3>Size guide</h3>"));

        // Shop's modules all released in the future: nothing to show but the empty label.
        for (String id : Arrays.asList("108", "109", "110", "111", "112", "114"))
            ContentItemList.getModuleByID(id).releaseDate = Long.MAX_VALUE;
        showShop();
        ViewGroup shop = (ViewGroup) list().getParent();
        // The empty label is the last child of the list's parent.
        TextView empty = (TextView) shop.getChildAt(shop.getChildCount() - 1);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Nothing to see here yet.", empty.getText().toString());
    }

    @Test
    public void aRecycledCellShowsOnlyItsNewModule() throws Exception {
        ConceptualView inspire = list();
        waitForThumbnail(thumb(cell(inspire, 0)));
        // The archived thumbnail's task is queued, then the cell takes the inline HTML module.
        ModuleCell recycled = cell(inspire, 0);
        // Polls for up to 500 × 10 ms = 5 s until the main looper has pending work, meaning the
        // archived thumbnail's task is queued, before the cell is reused.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        inspire.getAdapter().getView(1, recycled, inspire);
        TestSupport.idleFor(500);
        // After the queued task runs, the HTML module's WebView is still the visible view.
        assertEquals(View.VISIBLE, ((ViewGroup) recycled.getChildAt(0)).getChildAt(0).getVisibility());

        // A thumbnail download that never answers, then the cell takes a module with an archived one.
        try (ServerSocket silent = new ServerSocket(0)) {
            ((Module) inspire.getAdapter().getItem(3)).offThumbnail = "http://127.0.0.1:" + silent.getLocalPort() + "/thumb.png";
            ModuleCell waiting = cell(inspire, 3);
            View spinner = thumb(waiting).getChildAt(0);
            // The spinner is the ThumbButton's first child and shows while the download hangs.
            TestSupport.waitFor("spinner", () -> spinner.getVisibility() == View.VISIBLE);
            inspire.getAdapter().getView(0, waiting, inspire);
            // Reusing the waiting cell for position 0, which has an archived thumbnail, shows that
            // thumbnail and hides the spinner.
            waitForThumbnail(thumb(waiting));
            assertEquals(View.GONE, spinner.getVisibility());
        }
    }

    @Test
    public void hidesAndLocksByLocationAndCustomerAndRefreshes() {
        ConceptualView inspire = list();
        moveTo(-37.8102, 144.9628); // Melbourne Central
        // The fix near Melbourne Central adds module 113 as the eighth item, at index 7.
        assertEquals("113", ids(inspire).get(7));
        moveTo(-33.8688, 151.2093); // Sydney
        // Moving to Sydney removes it again, leaving seven.
        assertEquals(7, ids(inspire).size());

        showShop();
        ConceptualView shop = list();
        assertEquals(Arrays.asList("108", "109", "110", "111", "112", "114"), ids(shop));

        // Sam is now a man in the US: Womens Edit (114) hides, Members Offer (112) locks.
        Map<String, Object> sam = TestSupport.SERVER.findCustomerByAccessToken(CanvasActivityTest.SAM_TOKEN);
        sam.put("Gender", "Male");
        sam.put("Country", "United States");
        TestSupport.SERVER.addCustomer(sam);
        TestSupport.SERVER.touchContent();
        DataLoader.updateContent();
        // Waits until the Shop list drops to five modules.
        TestSupport.waitFor("refresh", () -> ids(shop).size() == 5);
        assertEquals(Arrays.asList("108", "109", "110", "111", "112"), ids(shop));
        waitForThumbnail(thumb(cell(shop, 4)));
        assertTrue(Archiver.exist("thumb_members_lock.png"));
        // open returns the list's own fragment because the locked module stacked nothing.
        assertTrue(open(shop, 4) instanceof ConceptualFragment); // a locked module doesn't open
    }

    @Test
    public void locationUpdatesStopWhileTheListIsDetached() {
        ConceptualView inspire = list();
        ViewGroup tabs = activity.findViewById(R.id.tab_bar);
        tabs.getChildAt(3).performClick(); // Stores: the pager lets Inspire's page go
        TestSupport.idleFor(500);
        // While the list is detached the fix is ignored, so it keeps seven items.
        moveTo(-37.8102, 144.9628); // Melbourne Central
        assertEquals(7, ids(inspire).size());
        tabs.getChildAt(0).performClick();
        TestSupport.idleFor(500);
        // After returning to Inspire, the same fix is sent again and now adds module 113.
        moveTo(-37.8102, 144.9628);
        assertEquals("113", ids(inspire).get(7));
    }

    @Test
    public void viewsNotConfiguredShowTheEmptyLabelOrKeepTheList() {
        ConceptualView inspire = list();
        ((ImageType) ((Module) inspire.getAdapter().getItem(6)).moduleData).link = "app://view/Nowhere";
        cell(inspire, 6).getChildAt(0).performClick();
        TestSupport.idleFor(500);
        List<ViewFragment> stack = CanvasActivityTest.tab(activity).getViewFragments();
        ViewGroup nowhere = (ViewGroup) stack.get(stack.size() - 1).getView().findViewById(R.id.list_view).getParent();
        // The stacked fragment's empty label, its list's last sibling, is visible.
        assertEquals(View.VISIBLE, nowhere.getChildAt(nowhere.getChildCount() - 1).getVisibility());

        // Inspire is renamed in the config: a refresh keeps its list.
        for (ContainerView view : Views.getInstance().getViewsDictionary().values())
            if ("Inspire".equals(view.name)) view.name = "Inspiration";
        // Posting ContentRefreshed directly triggers the refresh without a download.
        BroadcastCenter.getInstance().postBroadcast("ContentRefreshed", null);
        TestSupport.idleFor(500);
        // The renamed view still keeps its seven items.
        assertEquals(7, ids(inspire).size());
    }

    @Test
    public void tappingModulesOpensThemAndTracksThem() {
        ConceptualView inspire = list();
        // Clears the hits left over from startup so screenView finds only the ones from this test.
        GoogleAnalytics.clearStandInHits();
        WebViewFragment welcome = (WebViewFragment) open(inspire, 0);
        assertEquals("101", welcome.module.moduleID);
        // Opening module 101 marks it read in the archived modulesList map.
        assertTrue(((Module) ((Map<?, ?>) Archiver.retrieve("modulesList")).get("101")).getIsRead());
        // The screen name joins the view path and the module, and custom dimensions 1 and 2 carry
        // the view and module names.
        Map<String, String> view = screenView("/Inspire/Welcome|welcome");
        assertEquals("Inspire", view.get("&cd1"));
        assertEquals("Welcome", view.get("&cd2"));

        // Module 106 opens as a LookBookFragment; module() reads it from the fragment's "module"
        // argument.
        assertEquals("106", module(open(inspire, 5)).moduleID);
        // See the Lookbook links to app://module/108.
        assertEquals("108", module(open(inspire, 6)).moduleID);
        ((ImageType) ((Module) inspire.getAdapter().getItem(6)).moduleData).link = "app://view/Shop";
        assertEquals("Shop", ((ConceptualFragment) open(inspire, 6)).getTrackTitle());

        showShop();
        ConceptualView shop = list();
        // Shop Online is an external link: the browser, nothing stacked.
        assertTrue(open(shop, 2) instanceof ConceptualFragment);
        // The external link starts a browser activity through the application context.
        assertEquals("http://shop.example/", shadowOf((Application) App.CONTEXT).getNextStartedActivity().getDataString());
        assertEquals("109", ((WebViewFragment) open(shop, 1)).module.moduleID); // the PDF catalogue
        assertEquals("111", ((WebViewFragment) open(shop, 3)).module.moduleID);
    }

    private static Module module(ViewFragment lookBook) {
        return (Module) ((LookBookFragment) lookBook).getArguments().getSerializable("module");
    }

    /**
     * Returns the first appview hit whose &cd equals the given screen, or null when there is none.
     */
    private static Map<String, String> screenView(String screen) {
        for (Map<String, String> hit : GoogleAnalytics.getStandInHits())
            if ("appview".equals(hit.get("&t")) && screen.equals(hit.get("&cd")))
                return hit;
        return null;
    }
}
