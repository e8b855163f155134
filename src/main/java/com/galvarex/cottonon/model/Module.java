package com.galvarex.cottonon.model;

import android.location.Location;

import com.galvarex.cottonon.handy.LocationCoordinate;
import com.galvarex.cottonon.handy.Size;
import com.galvarex.cottonon.handy.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Module implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public enum Type
	{
		UNKNOWN,
		HTML,
		IMAGE,
		GALLERY,
		VIDEO,
		LOOKBOOK,
		AHTML,
		PDF,
		LINK,
		EVENT,
		OVERLAY_GALLERY,
		AR_TRIGGER
	};
	
	/** Module ID. */
	public String moduleID;
	
	/** Module type. */
	public Type type;
	
	/** Module data */
	public Object moduleData;
	
	/** Module size, width & height */
	public Size moduleSize;
	
	/** The name of module. */
	public String name;
	
	/** The priority of module. */
	public int priority;
	
	/** The description of module. */
	public String desc;
	
	/** The full html data of introduction in module. */
	public String introDataFull;
	
	/** The simplified html data of introduction in module. */
	public String introData;
	
	/** The on-state thumbnail icon url. */
	public String onThumbnail;
	
	/** The off-state thumbnail icon url. */
	public String offThumbnail;
	
	/** The lock thumbnail URL. */
	public String lockThumbnail;
	
	/** The label info. */
	public String label;
	
	/** The module tag list. */
	public ArrayList<String> moduleTag;
	
	/** Release date of module, timestamp. */
	public long releaseDate;
	
	/** Update date of module, timestamp. */
	public long updateDate;
	
	/** Expired date of module, timestamp. */
	public long expireDate;
	
	/** Whether the module is hidden. */
	public boolean isHidden;

	/** Whether the module is locked. */
	public boolean isLocked;
	
	/** Property controls. */
	public ArrayList<HashMap<String, Object> > propertyControls;
	
	/** Location controls. */
	public ArrayList<HashMap<String, Object> > locationControls;
	
	/** Data for tracking module. */
	public HashMap<String, Object> trackingCode;

	/** The indicator whether this module image is GIF. */
	public boolean isGif;
	
	/** This is used to keep the information about whether a module has been opened by user. */
	private boolean _isRead;
	public boolean getIsRead()
	{
		return _isRead;
	}
	/**
	 * Saves contents only when the flag turns true; clearing it, or setting the same value again,
	 * writes nothing.
	 */
	public void setIsRead(boolean read)
	{
		if (_isRead != read)
		{
			_isRead = read;
			
			if (_isRead)
				ContentItemList.saveContents();
		}
	}
	
	/**
	 * Compares release dates; the module released later comes first.
	 * 
	 * @param module
	 * @return -1 if this module was released later, 1 if earlier, 0 if at the same time.
	 */
	public int compareWithModule(Module module)
	{
		if (this.releaseDate > module.releaseDate)
		{
			return -1;
		}
		else if (this.releaseDate < module.releaseDate)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Whether any location control has the given action.
	 * 
	 * @param action : hide / lock
	 * @return
	 */
	public boolean canHideLockByLocations(String action)
	{
		if (locationControls == null)
		{
			return false;
		}
		
		for (HashMap<String, Object> lc : locationControls)
		{
			if (Utils.optMapValue(lc, "action", "null").equals(action))
				return true;
		}

		return false;
	}
	
	/**
	 * Returns false when no control has this action. A control within 200 metres decides by its
	 * "inside" flag; otherwise the last matching control's flag is inverted, or true if none had
	 * coordinates.
	 */
	public boolean shouldHideLock(Location loc, String action)
	{
		if (!canHideLockByLocations(action))
			return false;
		
		boolean r = false;
		
		if (this.locationControls != null)
        {
            for (HashMap<String, Object> lc : locationControls)
            {
                if (lc.get("lat") == null || lc.get("lng") == null)
                    continue;
                
                if (Utils.optMapValue(lc, "action", "null").equals(action))
                {
                	float[] results = new float[1];
                	// Coordinates must be numeric strings; any other value type fails the cast or
                	// the parse.
                	LocationCoordinate loc1 = new LocationCoordinate(Double.parseDouble((String) lc.get("lat")),
							Double.parseDouble((String) lc.get("lng")));
                	Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), loc1.latitude, loc1.longitude, results);
                	
                	// Taken before the distance test so a control out of range still sets the
                	// fallback result.
                	r = (Boolean) Utils.optMapValue(lc, "inside", false);

                    float d = results[0];
                    // within 200 meters of the control location
                    if (d < 200.0f)
                    {
                        return r;
                    }
                }
            }
        }
		
		// no nearby location: invert the last matching control's flag
		return !r;
	}
	
	/**
	 * Property level checking if the module should be locked or hidden.
	 * 
	 * @param action : lock / hide
	 * @return
	 */
	public boolean shouldHideLockByProperties(String action)
	{
		if (this.propertyControls != null)
		{
			for (HashMap<String, Object> pc : this.propertyControls)
			{
				if (!Utils.optMapValue(pc, "action", "").equals(action))
					continue;
				
				// "and" starts the result true and keeps it only if every field passes; any other
				// logic starts false and becomes true when one field passes. No fields leaves the
				// starting value.
				boolean logic = Utils.optMapValue(pc, "logic", "").equals("and");
				List<HashMap<String, Object> > fields = (List<HashMap<String, Object> >) Utils.optMapValue(pc, "fields", new ArrayList<HashMap<String, Object> >());
				boolean r = logic;
				
				for (HashMap<String, Object> f : fields)
				{
					boolean result = Customer.getInstance().testProperty(f);
					
					if (logic)
						r = r && result;
					else
						r = r || result;
				}
				
				boolean inside = (Boolean) Utils.optMapValue(pc, "inside", false);
				
				// With "inside" false the combined result is inverted before it is used.
				if (!inside)
					r = !r;
				
				// The first matching control that yields true ends the search; no match returns
				// false.
				if (r)
					return true;
			}
		}
		
		return false;
	}
}
