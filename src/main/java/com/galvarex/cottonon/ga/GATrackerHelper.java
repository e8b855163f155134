/*
 * Sends screen views, events and timings to Google Analytics through static methods, each of which
 * asks GoogleAnalytics for a tracker bound to the tracking ID held by a lazily created singleton.
 * The ID is read from shared preferences under "GATrackingIDAndroid", with a fixed default string
 * when the key is missing. Custom dimensions given to setCustom are kept in a static map and
 * copied onto every hit built afterwards, so they must be set before the hits they should tag. A
 * static flag gates every send and setCustom call.
 */
package com.galvarex.cottonon.ga;

import com.galvarex.cottonon.App;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GATrackerHelper {
	/**
	 * When false, each send method and setCustom returns at once; nothing in this class changes
	 * it.
	 */
	private static boolean GA_ENABLED = true;
	
	private static GATrackerHelper INSTANCE = null;
	private String _trackIDApp;
	/**
	 * Maps dimension index to value, shared by all calls; a second setCustom with the same index
	 * replaces the earlier value.
	 */
	private static HashMap<Integer, String> CUSTOM_DIMENSIONS = new HashMap<>();

	/**
	 * Synchronized so that concurrent first calls build only one instance; only that first call
	 * sets the 15-second dispatch period and the INFO log level.
	 */
	public static synchronized GATrackerHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GATrackerHelper();
			GoogleAnalytics.getInstance(App.CONTEXT).setLocalDispatchPeriod(15);
			GoogleAnalytics.getInstance(App.CONTEXT).getLogger().setLogLevel(Logger.LogLevel.INFO);
			
			// Try to get the tracking ID from shared preferences
			String trackingID = App.getSharedPreferences().getString("GATrackingIDAndroid", "UA-XXXXXXXX-X");
			INSTANCE.setTrackIDApp(trackingID);
		}

		return INSTANCE;
	}

	private GATrackerHelper() {
		// Try to get the tracking ID from shared preferences
		setTrackIDApp(App.getSharedPreferences().getString("GATrackingIDAndroid", "UA-XXXXXXXX-X"));
	}

	public String getTrackIDApp() {
		return _trackIDApp;
	}

	public void setTrackIDApp(String trackIDApp) {
		_trackIDApp = trackIDApp;
	}

	public static void sendView(String name) {
		if (GA_ENABLED) {
			// sendView is the only method that checks its input: a null or empty name sends
			// nothing.
			if (name == null || name.length() <= 0) { return; }

			Tracker tracker = GoogleAnalytics.getInstance(App.CONTEXT).newTracker(GATrackerHelper.getInstance().getTrackIDApp());

			tracker.setScreenName(name);

			HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
			for (int key : CUSTOM_DIMENSIONS.keySet()) {
				builder.setCustomDimension(key, CUSTOM_DIMENSIONS.get(key));
			}
			tracker.send(builder.build());

			App.logf("Send View: %s", name);
		}
	}

	public static void sendEvent(String category, String action, String label, long value) {
		if (GA_ENABLED) {
			Tracker tracker = GoogleAnalytics.getInstance(App.CONTEXT).newTracker(GATrackerHelper.getInstance().getTrackIDApp());

			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.setValue(value);
			
			for (int key : CUSTOM_DIMENSIONS.keySet()) {
				builder.setCustomDimension(key, CUSTOM_DIMENSIONS.get(key));
			}

			tracker.send(builder.build());

			App.logf("Send Event: %s; %s; %s; %d", category, action, label, value);
	    }
	}

	public static void sendTiming(String category, double timeMilliseconds, String name, String label) {
	    if (GA_ENABLED) {
			Tracker tracker = GoogleAnalytics.getInstance(App.CONTEXT).newTracker(GATrackerHelper.getInstance().getTrackIDApp());

			// The cast to long drops the fraction, so 1234.9 ms is sent as 1234.
			HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
		    	.setCategory(category)
		    	.setValue((long)timeMilliseconds)
		    	.setVariable(name)
		    	.setLabel(label);
			
			for (int key : CUSTOM_DIMENSIONS.keySet()) {
				builder.setCustomDimension(key, CUSTOM_DIMENSIONS.get(key));
			}

			tracker.send(builder.build());

			// The log divides by 1000, so the same 1234.9 ms is printed as 1.234900 seconds while
			// the hit carries milliseconds.
			App.logf("Send Timing: %s; %f; %s; %s", category, (timeMilliseconds / 1000), name, label);
        }
	}
	
	public static void setCustom(int index, String dimension) {
		if (GA_ENABLED) {
			// The map entry is what every send method copies onto its hits; the "&cd" key built
			// below turns index 3 into "&cd3".
			CUSTOM_DIMENSIONS.put(index, dimension);
			Tracker tracker = GoogleAnalytics.getInstance(App.CONTEXT).newTracker(GATrackerHelper.getInstance().getTrackIDApp());
			tracker.set("&cd" + index, dimension);
			App.logf("Set Dimension: %d, %s", index, dimension);
		}
	}
}
