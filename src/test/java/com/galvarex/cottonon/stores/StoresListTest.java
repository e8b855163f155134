/*
 * Checks that LocationCoordinate.distanceFrom measures distance over the Earth's surface and that
 * StoresList.sortStoresByLocation orders store maps by that distance, not by the raw difference in
 * degrees.
 */
package com.galvarex.cottonon.stores;

import static org.junit.Assert.assertEquals;

import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.handy.LocationCoordinate;
import com.galvarex.cottonon.model.StoresList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoresListTest {
    @Test
    public void storesSortByDistanceOnTheEarth() {
        // Melbourne to Sydney, in metres.
        assertEquals(713400, new LocationCoordinate(-37.8136, 144.9631).distanceFrom(new LocationCoordinate(-33.8688, 151.2093)), 2000);

        // At 60 degrees north a degree of longitude is half a degree of latitude's length: "east"
        // (1 degree away) is nearer than "north" (0.7 degrees away).
        TestSupport.setStatic(StoresList.class, "INSTANCE", null);
        // Worked through at 60°N: "east" is about 111 km × cos 60° ≈ 56 km away, "north" 0.7° ×
        // 111 km ≈ 78 km, and "far" 2° ≈ 222 km, which gives the expected order.
        StoresList.updateStores(new ArrayList<>(Arrays.asList(store("north", 60.7, 0.0), store("far", 62.0, 0.0), store("east", 60.0, 1.0))));
        List<String> order = new ArrayList<>();
        for (Map<String, Object> store : StoresList.sortStoresByLocation(new LocationCoordinate(60, 0))) order.add((String) store.get("title"));
        assertEquals(Arrays.asList("east", "north", "far"), order);
    }

    /**
     * Builds a store as the map shape StoresList reads, with "title", "latitude" and "longitude"
     * keys and coordinates stored as boxed Doubles.
     */
    private static Map<String, Object> store(String title, double latitude, double longitude) {
        Map<String, Object> store = new HashMap<>();
        store.put("title", title);
        store.put("latitude", latitude);
        store.put("longitude", longitude);
        return store;
    }
}
