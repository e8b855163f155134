/*
 * Exposes device facts read once, when the class is first loaded: OS version, secure Android ID, a
 * display model string, screen metrics and status bar height. It also offers dp-to-pixel
 * conversion and a camera flash check. Every static value comes from App.CONTEXT, so the class
 * must not be touched before that context exists.
 */
package com.galvarex.cottonon.handy;

import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.galvarex.cottonon.App;

import java.util.List;

@SuppressWarnings("deprecation")
public class Device {
    public static final String SYSTEM_VERSION = Build.VERSION.RELEASE;
    public static final String UNIQUE_ID = Settings.Secure.getString(App.CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID);

    /**
     * The brand is appended in parentheses only when it differs from the manufacturer, ignoring
     * case, so a brand and manufacturer that are both "samsung" add no suffix.
     */
    public static final String MODEL = String.format("Android %s %s%s",
    		Build.MANUFACTURER != null ? StringUtils.toTitleCase(Build.MANUFACTURER) : "",
    		Build.MODEL,
    		Build.BRAND != null && !Build.BRAND.equalsIgnoreCase(Build.MANUFACTURER) ? " (" + StringUtils.toTitleCase(Build.BRAND) + ")" : "");

    public static final float SCREEN_DENSITY;
    public static final int SCREEN_DENSITY_DPI;
    
    public static final int SCREEN_WIDTH;
    public static final int SCREEN_HEIGHT;
    
    public static final int STATUS_BAR_HEIGHT;
    
    static {
    	DisplayMetrics metrics = App.CONTEXT.getResources().getDisplayMetrics();
    	
    	SCREEN_DENSITY = metrics.density;
    	SCREEN_DENSITY_DPI = metrics.densityDpi;
    	
    	SCREEN_WIDTH = metrics.widthPixels;
    	SCREEN_HEIGHT = metrics.heightPixels;
    	
    	// The status bar height has no public constant, so it is looked up by its resource name in
    	// the "android" package.
    	int statusBarResourceID = App.CONTEXT.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	STATUS_BAR_HEIGHT = App.CONTEXT.getResources().getDimensionPixelSize(statusBarResourceID);
    }

    public static int toPixels(int dips) {
    	// Truncates toward zero: at density 1.5, 10 dips gives 15 and 3 dips gives 4, not 4.5.
    	return (int) (dips * SCREEN_DENSITY);
    }

    /**
     * Checks only the first camera facing the given way and returns true only if its flash modes
     * include FLASH_MODE_ON. Any exception, such as one from opening a camera already in use, is
     * logged and yields false.
     */
    public static boolean isFlashAvailableForCamera(int cameraFacing) {
    	try {
    		for (int cameraID = 0; cameraID < Camera.getNumberOfCameras(); cameraID++) {
        		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        		Camera.getCameraInfo(cameraID, cameraInfo);
        		
        		if (cameraInfo.facing == cameraFacing) {
        			Camera camera = Camera.open(cameraID);
        			Camera.Parameters parameters = camera.getParameters();
        			// The camera is released right after its parameters are read, so the check
        			// does not hold the camera while scanning the modes.
        			camera.release();
        			
        	        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        	        if (supportedFlashModes != null) {
        	            for (String flashMode : supportedFlashModes) {
        	                if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
        	                    return true;
        	                }
        	            }
        	        }
        			
        			break;
        		}
        	}
    	}
    	catch (Exception exception) {
    		App.log("isFlashAvailableForCamera exception: " + exception.toString());
    	}
    	
    	return false;
    }
}
