package com.galvarex.cottonon.handy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add useful methods (not yet available by default) to the JSONObject class
 *
 */
public class JSONUtils
{
	/**
	 * 	Convert Map to JSON
	 * 
	 * @param object			The source object
	 * @return The converted object (or the source object if not convertible)
	 */
	public static Object toJSON(Object object) throws JSONException
	{
	    if (object instanceof Map)
	    {
	        JSONObject json = new JSONObject();
	        Map map = (Map) object;
	        for (Object key : map.keySet())
	        {
	            // Keys are stringified, so a map keyed by the integer 1 yields the JSON key "1".
	            json.put(key.toString(), toJSON(map.get(key)));
	        }
	        return json;
	    } else if (object instanceof Iterable) {
	        JSONArray json = new JSONArray();
	        for (Object value : ((Iterable)object))
	        {
	           // Elements of an Iterable are converted recursively, so nested maps become objects.
	           json.put(toJSON(value));
	        }
	        return json;
	    } else {
	        // Strings, numbers, booleans and null pass through unchanged for JSONObject.put or
	        // JSONArray.put to store.
	        return object;
	    }
	}
	
	public static boolean isEmptyObject(JSONObject object)
	{
	    // names() returns null when the object has no keys, so {} counts as empty and {"a":1} does
	    // not.
	    return object.names() == null;
	}
	
	public static double toDouble(Object obj)
	{
		if (obj instanceof Double)
		{
			return ((Double)obj).doubleValue();
		}
		if (obj instanceof Integer)
		{
			return ((Integer)obj).doubleValue();
		}
		
		// Any other type, such as Long, Float or null, yields 0.
		return 0;
	}
	
	public static HashMap<String, Object> getMap(JSONObject jsonobj, String name) throws JSONException
	{
		return toMap(jsonobj.getJSONObject(name));
	}
	
	public static HashMap<String, Object> toMap(JSONObject object)
	{
	    if(object == null) return null;
	    try {
		    HashMap<String, Object> map = new HashMap<String, Object>();
		    Iterator<String> keysItr = object.keys();
		    while(keysItr.hasNext()) {
		        String key = keysItr.next();
		        Object value = object.get(key);
	
		        map.put(key, fromJson(value));
		    }
		    return map;
		} catch (JSONException ex) {
			// The checked JSONException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(ex);
		}
	}
	
	public static ArrayList toList(JSONArray array)
	{
	    if(array == null) return null;
		try {
		    ArrayList list = new ArrayList();
		    for(int i = 0; i < array.length(); i++) {
		    	list.add(fromJson(array.get(i)));
		    }
		    return list;
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private static Object fromJson(Object json)
	{
		// Comparison by identity works because JSONObject.NULL is a single shared sentinel object.
		if (json == JSONObject.NULL)
		{
			json = null;
		}
		else if (json instanceof JSONObject)
		{
			json = toMap((JSONObject)json);
	    }
		else if (json instanceof JSONArray)
		{
			json = toList((JSONArray)json);
		}
		
		return json;
	}
}
