/*
 * Holds the container views as a dictionary keyed by view ID, plus a separate list of IDs that
 * gives their order. Both are restored from the archive when the class loads and written back
 * after each update. updateViews rebuilds the order from a JSON array, adds or replaces dictionary
 * entries and returns the icon URLs to download. getViewByID and getViewByName look views up in
 * the dictionary.
 */
package com.galvarex.cottonon.model;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.handy.Archiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Views
{
	private static Views INSTANCE = new Views();
	public static Views getInstance()
	{
		return INSTANCE;
	}
	
	private HashMap<String, ContainerView> _viewsDictionary = null;
	/**
	 * Returns the live map, not a copy; updateViews mutates it through this getter.
	 */
	public Map<String, ContainerView> getViewsDictionary()
	{
		return _viewsDictionary;
	}

	public void setViewsDictionary(HashMap<String, ContainerView> viewsDictionary)
	{
		this._viewsDictionary = viewsDictionary;
	}

	private ArrayList<String> _viewsOrder = null;
	public List<String> getViewsOrder()
	{
		return _viewsOrder;
	}
	public void setViewsOrder(ArrayList<String> viewsOrder)
	{
		_viewsOrder = viewsOrder;
	}
	
	
	private Views()
	{
		// A failed read, or a stored object of another type, is ignored here and replaced by an
		// empty collection below.
		try
		{
			this.setViewsDictionary((HashMap<String, ContainerView>) Archiver.retrieve("viewsList"));
		}
		catch (Exception e)
		{
			
		}
		
		try
		{
			this.setViewsOrder((ArrayList<String>) Archiver.retrieve("viewsOrder"));
		}
		catch (Exception e)
		{
			
		}
		
		if (this.getViewsDictionary() == null)
		{
			this.setViewsDictionary(new HashMap<String, ContainerView>());
		}
		
		if (this.getViewsOrder() == null)
		{
			this.setViewsOrder(new ArrayList<String>());
		}
	}
	
	public static ContainerView getViewByID(String viewID)
	{
		return Views.getInstance().getViewsDictionary().get(viewID);
	}
	
	public static ContainerView getViewByName(String viewName)
	{
		// Linear scan in HashMap iteration order; if several views share a name, which one is
		// returned is not defined.
		for (String key : Views.getInstance().getViewsDictionary().keySet())
		{
			ContainerView view = Views.getInstance().getViewsDictionary().get(key);
			if (view != null
					&& view.name.equals(viewName))
			{
				return view;
			}
		}
		
		return null;
	}
	
	/**
	 * Parse the JSON view array to Views list.
	 * 
	 * @param viewList
	 * @return Icon download list.
	 */
	public static List<String> updateViews(JSONArray viewList)
	{
		ArrayList<String> iconDownload = new ArrayList<String>();
		
		if (viewList != null)
		{
			// Only the order is cleared; dictionary entries from earlier updates that are absent
			// from this array stay in the map.
			Views.getInstance().getViewsOrder().clear();
			
			for (int i = 0; i < viewList.length(); i++)
			{
				JSONObject view = viewList.optJSONObject(i);
				
				try
				{
					if (view != null)
					{
						String viewId = view.getString("ViewID");
						ContainerView v = new ContainerView();
						
						v.viewID = viewId;
						v.name = view.getString("ViewName");
						v.desc = view.getString("ViewDescription");
						// The cast binds before the multiply, so seconds are truncated and then
						// scaled to milliseconds: 12.9 becomes 12000. A missing key gives NaN,
						// which casts to 0.
						v.updateDate = (long) view.optDouble("ViewTimeStamp") * 1000;
						v.expireDate = (long) view.optDouble(view.has("ViewEpireDate") ? "ViewEpireDate" : "ViewExpireDate") * 1000;
						v.isSystemView = view.optBoolean("SystemView");
						
						v.setContentList(view.optJSONArray("ContentItems"));
						
						// Both icon objects are required. If either is missing, the view is
						// skipped.
						v.iconOff = view.getJSONObject("IconOff").getString("URL");
						v.iconOn = view.getJSONObject("IconOn").getString("URL");
						
						if (v.iconOff != null
								&& v.iconOff.length() > 0)
						{
							iconDownload.add(v.iconOff);
						}
						
						if (v.iconOn != null
								&& v.iconOn.length() > 0)
						{
							iconDownload.add(v.iconOn);
						}
						
						// Reached only after every required key and both icon URLs were read, so a
						// failing view is neither stored nor ordered. A repeated ViewID replaces
						// the earlier entry but appears twice in the order.
						Views.getInstance().getViewsDictionary().put(viewId, v);
						Views.getInstance().getViewsOrder().add(viewId);
					}
				}
				catch (JSONException e)
				{
					App.log("TODO handle: " + e.toString());
				}
			}
			
			// Runs once after the loop and persists both collections, even if every view failed.
			saveViews();
		}
		
		return iconDownload;
	}
	
	public void sortModulesInViews()
	{
		
	}
	
	private static void saveViews()
	{
		Archiver.persist("viewsList", Views.getInstance()._viewsDictionary);
		Archiver.persist("viewsOrder", Views.getInstance()._viewsOrder);
	}
}
