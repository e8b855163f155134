/*
 * Runs the entry screen: it restores any cached Facebook session, checks Google Play services and
 * downloads config. It then forwards a logged-in customer to CanvasActivity or shows the Facebook
 * and sign-up choices. Facebook login opens a session and posts its access token through
 * DataLoader; for an unknown user it fills Customer from the Graph profile before flipping to
 * SignupFragment. The lifecycle callbacks here are forwarded to a UiLifecycleHelper, and onPause
 * records DataLoader's refresh fire dates so onResume can trigger refreshes whose time passed
 * while paused.
 */
package com.galvarex.cottonon.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Broadcast;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.model.Customer;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class LoginActivity extends Activity
{
	/**
	 * Identifies the result of the Play services error dialog in onActivityResult; every other
	 * request code goes to Facebook.
	 */
	private static final int GOOGLE_PLAY_SERVICES_RESOLUTION_REQUEST_CODE = 9000;
	
	private ViewGroup _loadingView;
	
	private UiLifecycleHelper _facebookLifecycleHelper;
	
	private ProgressBar _spinner;
	
	/**
	 * Copied from DataLoader in onPause; zero means no pause has been recorded yet, which
	 * resumeApp treats as nothing due.
	 */
	private long _contentRefreshFireDate;
	private long _configRefreshFireDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_facebookLifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				App.sessionStateChanged(LoginActivity.this, session, state, exception);	
			}
		});
		_facebookLifecycleHelper.onCreate(savedInstanceState);
		
		if (Session.getActiveSession() != null)
		{
			// A token cached from an earlier run is reopened without showing login UI, using the
			// same permissions that loginWithFB requests.
			if (Session.getActiveSession().getState() == SessionState.CREATED_TOKEN_LOADED)
			{
				Session.openActiveSession(this, false, Arrays.asList("public_profile", "email"), null);
			}
		}
		
		setContentView(R.layout.login_activity);
		
		_loadingView = (ViewGroup)findViewById(R.id.loading_view);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)_loadingView.getLayoutParams();
		// The loading view's top margin is reduced by the status bar height, moving it up by that
		// amount.
		params.topMargin -= Device.STATUS_BAR_HEIGHT;
		
		_spinner = (ProgressBar)findViewById(R.id.spinner);
		
		// On recreation the fragment manager restores LoginFragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction().add(R.id.container, new LoginFragment()).commit();
		}
		
		checkGooglePlayServices();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		_facebookLifecycleHelper.onResume();
		
		resumeApp();
	}
	
	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == GOOGLE_PLAY_SERVICES_RESOLUTION_REQUEST_CODE)
		{
			// Only a successful resolution continues; a cancelled dialog leaves the loading view
			// in place.
			if (resultCode == Activity.RESULT_OK)
			{
				// The user finished doing... something that fixes the problem
				loadApp();
			}
		}
		else
		{
			_facebookLifecycleHelper.onActivityResult(requestCode, resultCode, data);
			// The active session also receives the result, which completes a login started by
			// openActiveSession with UI.
			if (Session.getActiveSession() != null)
			{
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		_facebookLifecycleHelper.onPause();
		
		// These are saved here and compared in resumeApp, so timers that expired while paused are
		// caught up on return.
		_contentRefreshFireDate = DataLoader.contentRefreshTimerFireDate;
		_configRefreshFireDate = DataLoader.configRefreshTimerFireDate;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		_facebookLifecycleHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		_facebookLifecycleHelper.onSaveInstanceState(outState);
	}
	
	void checkGooglePlayServices()
	{
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.CONTEXT);
		
		if (status != ConnectionResult.SUCCESS)
		{
	        if (GooglePlayServicesUtil.isUserRecoverableError(status))
	        {
	            // A recoverable problem shows a dialog whose outcome comes back to
	            // onActivityResult; otherwise the activity closes.
	            GooglePlayServicesUtil.getErrorDialog(status, this, GOOGLE_PLAY_SERVICES_RESOLUTION_REQUEST_CODE).show();
	        }
	        else
	        {
	            finish();
	        }
	    }
		else
		{
			loadApp();
		}
	}
	
	private void loadApp()
	{
		App.registerForRemoteNotifications();
		
		// Success and failure both continue to configDownloaded, so a failed config download still
		// lets the login screen appear.
		DataLoader.downloadConfigData(new DataLoader.SuccessListener()
		{
			@Override
			public void onSuccess()
			{
				configDownloaded();
			}
		}, new DataLoader.FailureListener()
		{
			@Override
			public void onFailure()
			{
				configDownloaded();
			}
		});
		
		// Add observers
		BroadcastCenter.getInstance().addObserver(this, "VersionInactive", new BroadcastCenter.OnReceiveListener()
		{
			@Override
			public void onReceive(Broadcast broadcast)
			{
				App.promptToUpgrade(LoginActivity.this);
			}
		});
	}
	
	private void resumeApp()
	{
		long now = new Date().getTime();
		
		// Example: paused with a content fire date of 1000 and resumed at 1500, content is
		// refreshed; a fire date of 0 never triggers a refresh.
		if (now > _contentRefreshFireDate && _contentRefreshFireDate > 0)
		{
			DataLoader.updateContent();
		}
		if (now > _configRefreshFireDate && _configRefreshFireDate > 0)
		{
			DataLoader.updateConfig();
		}
	}
	
	private void configDownloaded()
	{
		dismissLoadingView();
		
		Customer customer = Customer.getInstance();
		
		// A customer who is already logged in skips the login screen and goes straight to the
		// canvas, refreshing content on the way.
		if (customer.isLoggedIn())
		{
			dismissLogin();
			
			DataLoader.updateContent();
		}
	}
	
	private void dismissLoadingView()
	{
		_loadingView.animate().setDuration(1000).alpha(0);
	}
	
	public void dismissLogin()
	{
		Intent intent = new Intent(LoginActivity.this, CanvasActivity.class);
		// Tab 0 is selected on the canvas, and finish removes the login screen so Back does not
		// return to it.
		intent.putExtra("selectedTabIndex", 0);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Static so the framework can recreate it without the activity; it reaches the outer
	 * activity's private handlers through getActivity.
	 */
	public static class LoginFragment extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.login_fragment, container, false);
			
			view.findViewById(R.id.fb_button).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					((LoginActivity)getActivity()).loginWithFB(view);
				}
			});
			
			view.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					((LoginActivity)getActivity()).signup(view);
				}
			});
			
			return view;
		}
	}
	
	private void loginWithFB(View sender)
	{
		GATrackerHelper.sendEvent("Home", "Activate", "Facebook", 0);
		
		// An already open session, including one whose token was refreshed, goes straight to the
		// server check. Otherwise Facebook login UI is shown, and only a transition to OPENED
		// proceeds.
		if (Session.getActiveSession() != null && 
				(Session.getActiveSession().getState() == SessionState.OPENED || 
				Session.getActiveSession().getState() == SessionState.OPENED_TOKEN_UPDATED))
		{
			auth();
		}
		else
		{
			Session.openActiveSession(this, true, Arrays.asList("public_profile", "email"), new Session.StatusCallback()
			{
				@Override
				public void call(Session session, SessionState state, Exception exception)
				{
					if (state == SessionState.OPENED)
					{
						auth();
					}
				}
			});
		}
	}
	
	private void auth()
	{
		_spinner.setVisibility(View.VISIBLE);
		
		final Customer customer = Customer.getInstance();
		
		// Try to authenticate against our server
		HashMap<String, String> userDic = new HashMap<String, String>();
		userDic.put("loginType", "fb");
		// The Facebook token is sent with loginType fb; onComplete then reports success, whether
		// the user exists and whether authentication passed.
		userDic.put("accessToken", Session.getActiveSession().getAccessToken());
		userDic.put("checkCredentials", "1");
		DataLoader.loadData(userDic, new DataLoader.DataProgressListener()
		{
			@Override
			public void onProgress(int numberOfFinishedOperations, int totalNumberOfOperations)
			{
				
			}
		}, new DataLoader.DataCompletionListener()
		{
			@Override
			public void onComplete(boolean success, boolean userExists, boolean auth)
			{
				if (success)
				{
					// Authenticated users go to the canvas; a known user who failed authentication
					// stays on this screen.
					if (auth)
					{
						dismissLogin();
					}
					else if (!userExists)
					{
						// Get FB info
						_spinner.setVisibility(View.VISIBLE);
						Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback()
						{
							@Override
							public void onCompleted(GraphUser user, Response response)
							{
								// Profile fields from the Graph response fill the shared Customer,
								// with gender uppercased, and are saved before the sign-up form is
								// shown.
								customer.firstName = (String)response.getGraphObject().getProperty("first_name");
								customer.lastName = (String)response.getGraphObject().getProperty("last_name");
								customer.email = (String)response.getGraphObject().getProperty("email");
								customer.customerID = (String)response.getGraphObject().getProperty("id");
								customer.gender = response.getGraphObject().getProperty("gender") != null ? response.getGraphObject().getProperty("gender").toString().toUpperCase() : null;
								customer.isFBUser = true;
								Customer.save();
								
								signup(null);
								_spinner.setVisibility(View.GONE);
							}
						}).executeAsync();
					}
				}
				_spinner.setVisibility(View.GONE);
			}
		});
	}
	
	private void signup(View sender)
	{
		GATrackerHelper.sendEvent("Home", "Activate", "Normal", 0);
		
		// Card-flip animators cover enter and exit, plus the reverse pair used when Back pops the
		// back stack to LoginFragment.
		getFragmentManager().beginTransaction()
			.setCustomAnimations(
					R.animator.card_flip_right_in,
					R.animator.card_flip_right_out,
					R.animator.card_flip_left_in,
					R.animator.card_flip_left_out)
			.replace(R.id.container, new SignupFragment())
			.addToBackStack(null)
			.commit();
	}
}
