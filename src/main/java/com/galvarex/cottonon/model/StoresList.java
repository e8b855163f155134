/*
 * Keeps one shared list of store records, each a map of fields, and mirrors it to the archive
 * under the key "storesList". The list is loaded on the first getInstance call, replaced and
 * persisted as a whole by updateStores, and read by sortStoresByLocation, which returns a
 * distance-ordered copy and leaves the stored order untouched.
 */
package com.galvarex.cottonon.model;

import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.JSONUtils;
import com.galvarex.cottonon.handy.LocationCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class StoresList
{
	private static StoresList INSTANCE = null;
	public static synchronized StoresList getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new StoresList();
		}
		
		return INSTANCE;
	}
	
	private ArrayList<Map<String, Object> > _stores;
	
	private StoresList()
	{
		_stores = (ArrayList<Map<String, Object> >) Archiver.retrieve("storesList");
		
		// When nothing has been archived, the list starts empty, so callers can sort before any
		// update.
		if (_stores == null)
			_stores = new ArrayList<Map<String, Object> >();
	}
	
	public static void updateStores(ArrayList<Map<String, Object> > stores)
	{
		getInstance()._stores = stores;
		
		Archiver.persist("storesList", getInstance()._stores);
	}
	
	/**
	 * Sort stores list by the distance to a location, from nearest to farthest.
	 * 
	 * @param location The location from which to sort the list.
	 * @return
	 */
	public static ArrayList<Map<String, Object> > sortStoresByLocation(final LocationCoordinate location)
	{
		// Sorting a shallow clone keeps the shared list in its archived order, but the store maps
		// themselves are shared with it.
		ArrayList<Map<String, Object> > array = (ArrayList<Map<String, Object>>) getInstance()._stores.clone();
		
		Collections.sort(array, new Comparator<Map<String, Object> >() {
			public int compare(Map<String, Object> obj1, Map<String, Object> obj2)
			{
				LocationCoordinate loc1 = new LocationCoordinate(JSONUtils.toDouble(obj1.get("latitude")), JSONUtils.toDouble(obj1.get("longitude")));
				LocationCoordinate loc2 = new LocationCoordinate(JSONUtils.toDouble(obj2.get("latitude")), JSONUtils.toDouble(obj2.get("longitude")));
				
				// Equal distances return 0, and Collections.sort is stable, so tied stores keep
				// their stored relative order.
				return (location.distanceFrom(loc1) < location.distanceFrom(loc2)) ? -1 :
					(location.distanceFrom(loc1) > location.distanceFrom(loc2)) ? 1 : 0;
			}
		});
		
		return array;
	}
}
