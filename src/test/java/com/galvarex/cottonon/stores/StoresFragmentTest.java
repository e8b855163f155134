/*
 * Robolectric tests cover the Stores tab. After logging in and waiting until the store list is
 * archived, they open the fourth tab and feed location fixes through the shadow LocationManager.
 * They then check the ordered list, the map markers, the Google Maps directions intent, address
 * search and the analytics hits. PlaceGeocoder replaces Geocoder.getFromLocation so that place
 * names are predictable. setUp clears StoresList.INSTANCE twice: once before login, and again
 * after archiving so the screen must load the stores back from the archive.
 */
package com.galvarex.cottonon.stores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.CanvasActivityTest;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.model.StoresList;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoresFragmentTest.PlaceGeocoder.class)
public class StoresFragmentTest {
    /** Android's geocoder on a device names a place; here it names the coordinates. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ROOT);
            address.setAddressLine(0, "Near");
            address.setAddressLine(1, String.format(Locale.ROOT, "%.4f,%.4f", latitude, longitude));
            return Arrays.asList(address);
        }
    }

    /**
     * Each test instance looks up its own LocationManager through App.CONTEXT and uses it to
     * enable providers and simulate fixes.
     */
    private final LocationManager locationManager = (LocationManager) App.CONTEXT.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<CanvasActivity> controller;
    private CanvasActivity activity;

    @Before
    public void setUp() {
        TestSupport.setStatic(StoresList.class, "INSTANCE", null);
        CanvasActivityTest.logIn();
        TestSupport.waitFor("stores archived", () -> Archiver.exist("storesList"));
        // The screen reads the stores back from the archive.
        TestSupport.setStatic(StoresList.class, "INSTANCE", null);
        // Clearing the recorded hits means hasHit only sees hits from this test.
        GoogleAnalytics.clearStandInHits();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void fixAndSearchShowNumberedStoresByDistance() throws Exception {
        openStoresTab();
        shadowOf(locationManager).simulateLocation(TestSupport.fix(-37.8136, 144.9631));
        ListView list = activity.findViewById(R.id.list_view);
        TestSupport.waitFor("stores listed", () -> list.getAdapter() != null);

        // Nearest first; the two stores at Melbourne Central share marker 3, drawn hybrid.
        GoogleMap map = map();
        List<Marker> markers = map.getStandInMarkers();
        // There are eight markers for nine rows because two stores share one marker.
        assertEquals(8, markers.size());
        assertEquals("Emporium Melbourne", text(list, 0, 1));
        String numbers = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) numbers += text(list, i, 0);
        // The row numbers read 1,2,3,3,4,5,6,7,8: rows 2 and 3 (counting from zero) both carry
        // marker number 3.
        assertEquals("123345678", numbers);
        assertEquals("Melbourne Central Stationery", text(list, 3, 1));
        assertEquals("211 La Trobe St, Melbourne VIC 3000", text(list, 3, 2));
        assertEquals("(03) 9600 0102", text(list, 3, 3));
        // markers.get(2) is marker 3, the shared one; a single pixel three rows from the top, in
        // the middle, is compared with the hybrid marker art.
        Bitmap hybrid = markers.get(2).getIcon().getBitmap();
        Bitmap art = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_marker_hybrid);
        assertEquals(art.getPixel(art.getWidth() / 2, 3), hybrid.getPixel(hybrid.getWidth() / 2, 3));

        // A marker tap scrolls the list to its first store; a row tap moves the camera there.
        map.clickStandInMarker(markers.get(3));
        assertEquals(4, shadowOf(list).getSmoothScrolledPosition());
        // Clicking row 5 moves the camera target to that store's exact coordinates.
        shadowOf(list).performItemClick(5);
        assertEquals(new LatLng(-33.8704, 151.2082), map.getCameraPosition().target);

        // GET DIRECTIONS: from the fix to the store, as the geocoder names them, in Google Maps.
        List<TextView> cell = labels(row(list, 1));
        assertEquals("GET DIRECTIONS", cell.get(4).getText().toString());
        cell.get(4).performClick();
        // The intent arrives asynchronously; peek is used to wait without taking it off the queue,
        // and then get takes it.
        TestSupport.waitFor("maps opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        // saddr names the fix and daddr names row 1's store, each passed through PlaceGeocoder.
        assertEquals("http://maps.google.com/maps?saddr=Near+-37.8136,144.9631&daddr=Near+-37.8136,144.9653", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());

        // An address search geocodes through the backend and lists from there.
        ((EditText) activity.findViewById(R.id.search_field)).setText("Sydney");
        activity.findViewById(R.id.search_button).performClick();
        // The wait ends once the first row's name changes to the Sydney result.
        TestSupport.waitFor("Sydney stores", () -> text(list, 0, 1).equals("Pitt St Mall"));
        assertEquals(new LatLng(-33.8688, 151.2093), map.getCameraPosition().target);
        // The screen view and the Search event must each appear among the recorded hits.
        assertTrue(hasHit(Map.of("&t", "appview", "&cd", "/STORES")));
        assertTrue(hasHit(Map.of("&ec", "Store", "&ea", "Search", "&el", "Australia")));
    }

    @Test
    public void locationOffShowsGuidelineAndRefreshedStoresStillList() {
        // With both providers off, the search bar gets a second child whose click shows the
        // location guideline.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openStoresTab();
        ViewGroup searchBar = activity.findViewById(R.id.search_bar_holder);
        View guideline = activity.findViewById(R.id.guideline_view);
        assertEquals(2, searchBar.getChildCount());
        searchBar.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, guideline.getVisibility());
        guideline.performClick();
        assertEquals(View.GONE, guideline.getVisibility());

        // The stores are downloaded again (as on a content refresh) before any fix came.
        DataLoader.downloadStores(0, 0, null, null);
        ListView list = activity.findViewById(R.id.list_view);
        TestSupport.waitFor("stores listed", () -> list.getAdapter() != null);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(8, map().getStandInMarkers().size());
    }

    /**
     * A hit matches when it contains every given key with the same value; any other fields in the
     * hit are ignored.
     */
    private static boolean hasHit(Map<String, String> fields) {
        return GoogleAnalytics.getStandInHits().stream().anyMatch(hit -> hit.entrySet().containsAll(fields.entrySet()));
    }

    /**
     * The fourth tab-bar child is Stores; map() returns null until a SupportMapFragment is
     * attached, which makes it usable as the wait condition.
     */
    private void openStoresTab() {
        controller = Robolectric.buildActivity(CanvasActivity.class).setup();
        activity = controller.get();
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        TestSupport.waitFor("map", () -> map() != null);
        TestSupport.idleFor(200);
    }

    private GoogleMap map() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SupportMapFragment) return ((SupportMapFragment) f).getMap();
        return null;
    }

    /**
     * A fresh row is built from the adapter with no convertView, so the result does not depend on
     * which rows are on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The n-th label of a store row: number, name, address, phone, GET DIRECTIONS. */
    private static String text(ListView list, int position, int n) {
        return labels(row(list, position)).get(n).getText().toString();
    }

    /**
     * Collects every TextView under the view, in the order TestSupport.descendants yields them.
     */
    private static List<TextView> labels(View view) {
        List<TextView> labels = new ArrayList<>();
        for (View v : TestSupport.descendants(view)) if (v instanceof TextView) labels.add((TextView) v);
        return labels;
    }
}
