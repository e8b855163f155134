/*
 * Serves as the Android Application subclass and a static toolbox for the rest of the app.
 * onCreate stores the application context and package details in static fields that most helpers
 * read, so they must not run before the application has been created. The helpers cover logging
 * under a tag taken from the app label, private preferences, file, asset and bitmap access,
 * drawable lookup, network reachability, push registration, an upgrade prompt, Facebook session
 * errors, keyboard dismissal and URL opening. Most file and asset helpers catch their exceptions,
 * log them and return null. One static flag, shared by all activities, tracks whether the upgrade
 * dialog is showing.
 */
package com.galvarex.cottonon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galvarex.cottonon.handy.Async;
import com.galvarex.cottonon.handy.HTTPRequests;
import com.galvarex.cottonon.handy.NetworkReachabilityStatus;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

public class App extends Application 
{
	/**
	 * Set in onCreate; most helpers below read it, so calling them earlier fails with a
	 * NullPointerException.
	 */
	public static Context CONTEXT;
	public static Bundle GCM_DIC;
		
	public static final boolean ARCHIVETOCACHEPATH = false;
	public static final String APPNAME = "CottonOn";
	public static final String APPDOWNLOADLINK = "https://play.google.com/store/apps/details?id=com.galvarex.cottonon";
	public static final String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_ID";
	public static final boolean HOCKEY_UPDATES_ENABLED = false;
	public static final boolean HOCKEY_CRASHES_ENABLED = false;	
	public static final String DEFAULTTRACKINGID = "YOUR_TRACKING_ID";
	public static final String ORGIDENTIFIER = "CottonOn";
	public static final String PARAMIDENTIFIERFORVENDOR = "vendorId";
	public static final String PARAMUSERTOKEN = "userToken";
	public static final String PARAMAPPNAME = "appName";
	public static final String PARAMAPPVERSION = "appVersion";
	public static final String PARAMORGIDENTIFIER = "orgIdentifier";
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Filled in onCreate from the package info and left null if the package lookup fails; REVISION
	 * is the version code as a decimal string, so version code 42 becomes "42".
	 */
	public static String VERSION;
	public static String REVISION;
	/**
	 * Upper-cased application label, so a label of "Shop" gives the tag "SHOP".
	 */
	public static String LOG_TAG;

	private static PackageInfo _packageInfo;
	/**
	 * Shared by every activity, this guard stops a second upgrade dialog from stacking on one that
	 * is already visible.
	 */
	private static boolean _versionAlertShowing;
	
	@Override
	public void onCreate() 
	{
        super.onCreate();
        // Must be stored first, because getName, called for LOG_TAG below, reads CONTEXT and
        // _packageInfo.
        CONTEXT = getApplicationContext();
		try
		{
			// Looks up this app's own package; if it throws, VERSION, REVISION and LOG_TAG stay
			// null and the exception is ignored.
			_packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = _packageInfo.versionName;
			REVISION = Integer.valueOf(_packageInfo.versionCode).toString();
			LOG_TAG = getName().toUpperCase();
		}
		catch(PackageManager.NameNotFoundException ex)
		{
		}
		// Runs whether or not the package lookup succeeded.
		HTTPRequests.initialise(CONTEXT);
    }
			
	public static PackageInfo getPackageInfo()
	{
		return _packageInfo;
	}
	
	public static String getName()
	{
		// Requires onCreate to have set both CONTEXT and _packageInfo; the label comes from the
		// application info, not the package name.
		return CONTEXT.getPackageManager().getApplicationLabel(_packageInfo.applicationInfo).toString();
	}
	
	public static void log(Object obj)
	{
		// A null argument is logged as the text "(null)" instead of throwing.
		Log.i(LOG_TAG, (obj == null) ? "(null)" : obj.toString());
	}
	
	public static void logf(String format, Object...args)
	{
		log(String.format(format, args));
	}
	
	public static SharedPreferences getSharedPreferences()
	{
		// The preferences file is named after the application label, so all callers share one file
		// while the label stays the same.
		return CONTEXT.getSharedPreferences(getName(), Context.MODE_PRIVATE);
	}
	
	public static File getFilesDirectory()
	{
		// Uses app-specific external storage when it is mounted and internal storage otherwise, so
		// the result can differ between calls if the storage state changes.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? CONTEXT.getExternalFilesDir(null) : CONTEXT.getFilesDir();
	}
	
	public static File getCacheDirectory()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? CONTEXT.getExternalCacheDir() : CONTEXT.getCacheDir();
	}
	
	/**
	 * Sizes the buffer from available() and fills it with a single read, closing the stream on
	 * both the success and failure paths; a null stream yields null.
	 */
	private static byte[] readBytes(InputStream inputStream)
	{                
		byte[] bytes = null;
	    if (inputStream != null)
	    {
		    try
		    {
		        bytes = new byte[inputStream.available()];
		        inputStream.read(bytes);
		        inputStream.close();
		    }
	        catch(Exception ex)
	        {
	            try { inputStream.close(); } catch(Exception ex1) {}
	        }
	    }
		return bytes;		
	}
	
	private static Bitmap getBitmap(InputStream inputStream)
	{
		Bitmap result = null;
	
		if (inputStream != null)
		{
		    try
		    {
		        // decodeStream returns null for data it cannot decode, and that null is passed
		        // through.
		        result = BitmapFactory.decodeStream(inputStream);
		        inputStream.close();
		    }
		    catch (Exception ex)
		    {
		        try { inputStream.close(); } catch (Exception ex1) { }
		    }
		}
		return result;
	}
			
	public static byte[] readFile(File directory, String filePath)
	{
		byte[] result = null;
		try
		{
			// A missing or unreadable file throws inside this block, is logged with its full path
			// and yields null.
			result = readBytes(new FileInputStream(new File(directory, filePath)));
		}
		catch (Exception ex) 
		{
			logf("App.readFile() exception for file named %s: %s", directory + "/" + filePath, ex.toString());
		}
		return result;
	}
	
	public static void writeFile(File directory, String filePath, byte[] data)
	{
		// A FileOutputStream opened without append truncates an existing file; try-with-resources
		// closes it even when the write fails, and failures are only logged, not rethrown.
		try (FileOutputStream fileOutputStream = new FileOutputStream(new File(directory, filePath)))
		{
			fileOutputStream.write(data);
			fileOutputStream.flush();
		}
		catch (Exception ex) 
		{
			logf("App.writeFile() exception for file named %s: %s", directory + "/" + filePath, ex.toString());
		}
	}
	
	public static Bitmap getBitmap(File directory, String filePath)
	{
		Bitmap result = null;
		try
		{
			result = getBitmap(new FileInputStream(new File(directory, filePath)));
		}
		catch (Exception ex) 
		{
			logf("App.getBitmap() exception for file named %s: %s", directory + "/" + filePath, ex.toString());
		}
		return result;
	}
	
	/**
	 * Only tests whether the asset can be opened; the opened stream is closed again.
	 */
	public static boolean containsAsset(String assetFileName)
	{
		boolean result = false;
		try
		{
			CONTEXT.getResources().getAssets().open(assetFileName).close();
			result = true;
		}
		catch (Exception ex) 
		{
		}
		return result;
	}	
	
	public static byte[] readAssetBytes(String assetFileName)
	{
		byte[] result = null;
		try
		{
			// An unknown asset name throws from open, is logged and yields null.
			result = readBytes(CONTEXT.getAssets().open(assetFileName));
		}
		catch (Exception ex) 
		{
			logf("App.readAssetBytes() exception for asset named %s: %s", assetFileName, ex.toString());
		}
		return result;
	}
	
	public static Bitmap getAssetBitmap(String assetFileName)
	{
		Bitmap result = null;
		try
		{
			result = getBitmap(CONTEXT.getAssets().open(assetFileName));
		}
		catch (Exception ex) 
		{
			logf("App.getAssetBitmap() exception for asset named %s: %s", assetFileName, ex.toString());
		}
		return result;
	}
	
	public static int getDrawableResourceID(String resourceIDString)
	{
		return getDrawableResourceID(resourceIDString, CONTEXT.getPackageName());
	}
	
	public static int getDrawableResourceID(String resourceIDString, String packageName)
	{
		// getIdentifier returns 0 when no drawable has that name, so callers must treat 0 as not
		// found.
		return CONTEXT.getResources().getIdentifier(resourceIDString, "drawable", packageName);
	}
	
	public static void playClickSound()
	{
		AudioManager audioManager = (AudioManager)CONTEXT.getSystemService(Context.AUDIO_SERVICE);
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
	
	public static Typeface condensedTypeface()
	{
		// Builds the typeface by system family name on every call instead of caching it.
		return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
	}
	
	public static void setMinimumBackgroundFetchInterval(double minimumBackgroundFetchInterval)
	{}
	
	public static NetworkReachabilityStatus getNetworkStatus()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network at all
		if (networkInfo == null)
			return NetworkReachabilityStatus.NOT_REACHABLE;
		NetworkInfo.State state = networkInfo.getState(); 
		// Maps the state in order: UNKNOWN gives UNKNOWN; CONNECTED on Wi-Fi gives
		// REACHABLE_VIA_WIFI; CONNECTED on any other type, such as mobile, gives
		// REACHABLE_VIA_WWAN; any other state, such as CONNECTING or DISCONNECTED, gives
		// NOT_REACHABLE.
		return state == NetworkInfo.State.UNKNOWN ? NetworkReachabilityStatus.UNKNOWN : (state == NetworkInfo.State.CONNECTED ? (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? NetworkReachabilityStatus.REACHABLE_VIA_WIFI : NetworkReachabilityStatus.REACHABLE_VIA_WWAN) : NetworkReachabilityStatus.NOT_REACHABLE);
	}
	
	public static void registerForRemoteNotifications()
	{
		// Fetched on the calling thread and captured by the background task below.
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(CONTEXT);
        try
        {
            Async.doOnBackgroundThread(new Async.Task()
            {
                @Override
                public void execute(Context context)
                {
                    try
                    {
                        // register blocks on the network, hence the background thread; the ID is
                        // saved under "deviceToken" with commit, a synchronous write, and a
                        // failure is only logged, with no retry.
                        String registrationID = gcm.register(GCM_SENDER_ID);
                        App.getSharedPreferences().edit().putString("deviceToken", registrationID).commit();
                    }
                    catch (Exception ex)
                    {
                        log(ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            // Catches failures in scheduling the task itself; registration errors are handled
            // inside the task.
            log(ex);
        }        
	}

	public static void promptToUpgrade(final Activity activity)
	{
	    if(!_versionAlertShowing)
	    {
	        // Showing a dialog on a finishing activity can fail for lack of a valid window, so
	        // nothing is shown and the flag stays clear.
	        if (!activity.isFinishing())
	        {
	            _versionAlertShowing = true;
	            // Storing a string under "emVersionInactive" in the shared preferences replaces
	            // the built-in message.
	            String message =
	                getSharedPreferences().getString(
	                    "emVersionInactive",
	                    "Your current version of the app is not active any more. Please upgrade to the latest version.");
	            new AlertDialog.Builder(activity)
	            .setMessage(message)
	            .setPositiveButton("OK",
	                new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog,
	                            int which)
	                    {
	                        // The flag is cleared when OK is pressed or the dialog is cancelled.
	                        _versionAlertShowing = false;
	                        openURL(activity, APPDOWNLOADLINK);
	                    }
	                }).setOnCancelListener(new DialogInterface.OnCancelListener()
	                {
	                    public void onCancel(DialogInterface dialog)
	                    {
	                        // Cancelling, for example with the back button, only clears the flag
	                        // and opens no link.
	                        _versionAlertShowing = false;
	                    }
	                }).show();
	        }
	    }
	}


	// Facebook session change event
	public static void sessionStateChanged(Context context, Session session, SessionState state, Exception exception)
	{
		// An opened session without an error is only logged; every other combination falls into
		// the else branch.
		if (exception == null && state == SessionState.OPENED)
	    {
	        log("Session opened");
	    }
	    else
	    {
	        if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED)
	        {
	            log("Session closed");
	            // Closed states clear the exception, so a normal logout or failed login shows no
	            // alert and does not close the session again.
	            exception = null;
	        }
	        if (exception != null)
	        {
	        	log("Error");
	            String alertText = null;
	            String alertTitle = null;
	            // Branches are tried in order, so a service error that asks to notify the user
	            // shows its own message even when its category is AUTHENTICATION_REOPEN_SESSION.
	            if (exception instanceof FacebookServiceException && ((FacebookServiceException) exception).getRequestError().shouldNotifyUser())
	            {
	                alertTitle = "Something went wrong";
	                alertText = ((FacebookServiceException) exception).getRequestError().getErrorMessage();
	            }
	            else if (exception instanceof FacebookOperationCanceledException)
	            {
	                // Cancellation sets neither title nor text, so no alert appears, but the
	                // session is still closed below.
	                log("User cancelled login_activity");
	            }
	            else if (exception instanceof FacebookServiceException && ((FacebookServiceException) exception).getRequestError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)
	            {
	                alertTitle = "Session Error";
	                alertText = "Your current session is no longer valid. Please log in again.";
	            }
	            else
	            {
	                alertTitle = "Something went wrong";
	                // The exception message is inserted as the error code; a null message prints
	                // as "null".
	                alertText = String.format("Please retry.\n\nIf the problem persists contact us and mention this error code: %s", exception.getMessage());
	            }
	            if (alertText != null || alertTitle != null)
	                (new AlertDialog.Builder(context)).setTitle(alertTitle).setMessage(alertText).setPositiveButton("OK", null).show();
	            // Runs for every remaining exception, including cancellation, so the user must log
	            // in again afterwards.
	            if (Session.getActiveSession() != null)
	                Session.getActiveSession().closeAndClearTokenInformation();
	        }
	    }        
	}

	public static void dismissKeyboard(View fromView)
	{
        InputMethodManager inputManager = (InputMethodManager) CONTEXT.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be attached to a window, whose token selects the keyboard to hide; flag 0
        // hides it without conditions.
        inputManager.hideSoftInputFromWindow(fromView.getWindowToken(), 0);
	}
	
	public static void openURL(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    // The activity is started from the application context, which requires
	    // FLAG_ACTIVITY_NEW_TASK.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setData(Uri.parse(url));
	    CONTEXT.startActivity(intent);		
	}
	
	public static String getLastPathComponent(String URLString)
	{
		String result = "";
		try
		{
			URI uri = new URI(URLString);
			String path = uri.getPath();
			result = path.substring(path.lastIndexOf('/') + 1);
		}
		catch(Exception ex)
		{}		
		return result;
	}
}
