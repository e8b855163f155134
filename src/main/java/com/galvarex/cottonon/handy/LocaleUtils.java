package com.galvarex.cottonon.handy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocaleUtils
{
	/**
	 * Get the list of all available countries on device in a statically ordered Map, keyed on 2 char ISO country code
	 * with display name as value:
	 * 
	 * 	[AU] : [Australia]
	 * 	[NZ] : [New Zealand]
	 * 
	 * @return A Map of all available countries on device
	 */
	public static Map<String, String> getCountries()
	{
	    Map<String, String> countryDic = new LinkedHashMap<String, String>();
	    
	    // Wrapped as a List so contains() can be used; each lookup is a linear scan.
	    List<String> countryCodes = Arrays.asList(Locale.getISOCountries());
	    List<Locale> countries = new ArrayList<Locale>(countryCodes.size());
	    
	    Locale[] locales = Locale.getAvailableLocales();
	    
	    for (Locale locale : locales)
	    {
	    	// Locales with no country, where getCountry() is empty, are dropped here.
	    	if (countryCodes.contains(locale.getCountry()))
	    	{
	    		countries.add(locale);
	    	}
	    }
	    
	    // Sorting happens before insertion so that the LinkedHashMap's iteration order is
	    // alphabetical by display name in the default locale.
	    Collections.sort(countries, new Comparator<Locale>() {
	                @Override
	                public int compare(Locale o1, Locale o2) {
	                    return o1.getDisplayCountry().compareTo(
	                            o2.getDisplayCountry());
	                }
	            });
	    
	    for (Locale country : countries)
	    {
	    	String countryCode = country.getCountry();
	    	
		    // Many locales share one country, for example en_AU and another AU locale; only the
		    // first one after sorting is kept.
		    if (!countryDic.containsKey(countryCode))
			{
		    	countryDic.put(countryCode, country.getDisplayCountry());
			}
	    }
	    
	    
	    return countryDic;
	}
}
