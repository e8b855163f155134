/*
 * Builds and submits a sign-up form. onCreateView looks up the fields and gives the drop-downs
 * their adapters and listeners. When the Customer singleton marks a Facebook user, it fills in
 * known values, and it starts a terms request whose HTML is kept for showPrivacy. The activate
 * button runs registerUser, which checks the network, the privacy checkbox and the country, then
 * gathers the filled-in fields into a string map for DataLoader.loadData. The loading view's
 * visibility is the shared flag that blocks a second submission while a request runs, and
 * handleCountryChange keeps exactly one state control visible.
 */
package com.galvarex.cottonon.login;

import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.dataloader.DataLoader.DataCompletionListener;
import com.galvarex.cottonon.dataloader.DataLoader.DataProgressListener;
import com.galvarex.cottonon.dataloader.DataLoader.FailureListener;
import com.galvarex.cottonon.dataloader.DataLoader.TermsConditionsSuccessListener;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.LocaleUtils;
import com.galvarex.cottonon.handy.NetworkReachabilityStatus;
import com.galvarex.cottonon.model.Customer;
import com.galvarex.cottonon.views.DropDownList;
import com.galvarex.cottonon.views.Label;
import com.galvarex.cottonon.views.WebViewActivity;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

@SuppressWarnings("deprecation") public class SignupFragment extends Fragment
{
	private LoginTextField _firstTextField;
	private LoginTextField _lastTextField;
	private LoginTextField _emailTextField;
	private LoginTextField _phoneTextField;
	private DropDownList _genderTextField;
	private LoginTextField _ddTextField;
	private LoginTextField _mmTextField;
	private LoginTextField _yyyyTextField;
	private DropDownList _countryTextField;
	private LoginTextField _stateTextField;
	private DropDownList _stateTextFieldAU;
	private CheckBox _smsNotificationButton;
	private CheckBox _emailNotificationButton;
	private CheckBox _privacyAcceptButton;
	private ImageButton _activateButton;
	private ProgressBar _loadingView;

	/**
	 * Index 0 of both arrays is a placeholder meaning nothing is chosen. registerUser compares
	 * selections against it, and DropDownAdapter styles position 0 differently.
	 */
	private final String[] genderArray = { "GENDER", "Male", "Female" };
	private final String[] stateArray = { "STATE", "ACT", "NSW", "NT", "QLD", "SA", "TAS", "VIC", "WA" };
	/**
	 * Maps country code to display name. Insertion order is kept, so the adapter list built from
	 * values() has the "" placeholder entry ("COUNTRY") at position 0, followed by the entries
	 * LocaleUtils returns.
	 */
	private final Map<String, String> countryDic = new LinkedHashMap<String, String>();

	/**
	 * Terms HTML from the request started in onCreateView; null until it succeeds, and showPrivacy
	 * does nothing while it is null or empty.
	 */
	private String _privacy;

	public SignupFragment()
	{
		super();
	}

	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// The map is a field and this runs on every view creation; putting the same keys again
		// replaces their values without changing their order or adding duplicates.
		countryDic.put("", "COUNTRY");
		countryDic.putAll(LocaleUtils.getCountries());

		final View view = inflater.inflate(R.layout.signup_fragment, container, false);

		_firstTextField = (LoginTextField)view.findViewById(R.id.first_text_field);
		_lastTextField = (LoginTextField)view.findViewById(R.id.last_text_field);
		_emailTextField = (LoginTextField)view.findViewById(R.id.email_text_field);
		_phoneTextField = (LoginTextField)view.findViewById(R.id.phone_text_field);
		_genderTextField = (DropDownList)view.findViewById(R.id.gender_text_field);
		_countryTextField = (DropDownList)view.findViewById(R.id.country_text_field);
		_countryTextField.setMandatory(true);
		_stateTextField = (LoginTextField)view.findViewById(R.id.state_text_field);
		_stateTextFieldAU = (DropDownList)view.findViewById(R.id.state_text_field_au);
		_ddTextField = (LoginTextField)view.findViewById(R.id.dd_text_field);
		// All three date watchers forward only onTextChanged, passing their own field so
		// textFieldChanged can tell which one changed.
		_ddTextField.addTextChangedListener(new TextWatcher()
		{
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	textFieldChanged(_ddTextField, s, start, before, count);
            }

			public void afterTextChanged(Editable s)
            {
            }
		});
		_mmTextField = (LoginTextField)view.findViewById(R.id.mm_text_field);
		_mmTextField.addTextChangedListener(new TextWatcher()
		{
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	textFieldChanged(_mmTextField, s, start, before, count);
            }

			public void afterTextChanged(Editable s)
            {
            }
		});
		_yyyyTextField = (LoginTextField)view.findViewById(R.id.yyyy_text_field);
		_yyyyTextField.addTextChangedListener(new TextWatcher()
		{
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	textFieldChanged(_yyyyTextField, s, start, before, count);
            }

			public void afterTextChanged(Editable s)
            {
            }
		});
		_smsNotificationButton = (CheckBox)view.findViewById(R.id.sms_notification_button);
		_emailNotificationButton = (CheckBox)view.findViewById(R.id.email_notification_button);
		_privacyAcceptButton = (CheckBox)view.findViewById(R.id.privacy_accept_button);
		_loadingView = (ProgressBar)view.findViewById(R.id.loading_view);

		// Gender adapter positions match genderArray indexes, which the prefill loop below relies
		// on when it calls setSelection.
		_genderTextField.setAdapter(new DropDownAdapter(getActivity(), Arrays.asList(genderArray)));
		_stateTextFieldAU.setAdapter(new DropDownAdapter(getActivity(), Arrays.asList(stateArray)));
		_countryTextField.setAdapter(new DropDownAdapter(getActivity(), new ArrayList<String>(countryDic.values())));
		_countryTextField.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
				handleCountryChange();
            }

			public void onNothingSelected(AdapterView<?> parent)
            {
				handleCountryChange();
            }
		});
		// Called once directly so the state controls match the initial country selection without
		// waiting for a selection event.
		handleCountryChange();
		view.findViewById(R.id.show_privacy_button).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showPrivacy(v);
			}
		});
		view.findViewById(R.id.activate_button).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				registerUser(v);
			}
		});

		Customer customer = Customer.getInstance();
		// Prefill happens only for Facebook users, and each value only when present; empty fields
		// stay as the layout left them.
		if (customer.isFBUser)
		{
			if (customer.firstName != null)
				_firstTextField.setText(customer.firstName);
			if (customer.lastName != null)
				_lastTextField.setText(customer.lastName);
			if (customer.email != null)
				_emailTextField.setText(customer.email);
			if (customer.gender != null)
			{
				// Case-insensitive match, so a gender of "male" selects index 1. A value matching
				// nothing leaves the selection unchanged.
				for (int count = 0; count < genderArray.length; count++)
				{
					if (genderArray[count].equalsIgnoreCase(customer.gender))
						_genderTextField.setSelection(count);
				}
			}
		}

		// A new terms request starts each time the view is created. Until onSuccess stores the
		// HTML, the privacy button has no effect.
		DataLoader.getTermsConditions(null, new TermsConditionsSuccessListener()
		{
			public void onSuccess(String termsConditionsHtml)
            {
				_privacy = termsConditionsHtml;
            }
		}, new FailureListener()
		{
			public void onFailure()
            {
				// A form left while the terms were loading has no activity to show the alert on.
				if (getActivity() != null)
					new Builder(getActivity()).setMessage(
						App.getSharedPreferences().getString("emTermsConditionsFailure", "Failed to load Privacy Policy.")).setPositiveButton(
						"OK", null).show();
            }
		});

		return view;
	}

	// Moves focus on to the next date field once two digits have been entered
	private void textFieldChanged(LoginTextField textField, CharSequence s, int start, int before, int count)
    {
		LoginTextField nextField = null;
		// Only dd and mm advance focus; yyyy is last. The test is length exactly 2, so typing "0"
		// then "7" into dd moves to mm, and deleting from three characters down to two also moves.
		if (textField == _ddTextField && s.length() == 2)
			nextField = _mmTextField;
		else if (textField == _mmTextField && s.length() == 2)
			nextField = _yyyyTextField;
		if (nextField != null)
		{
			nextField.requestFocus();
			// Puts the cursor after any text already in the next field, so further typing appends.
			nextField.setSelection(nextField.getText().length());
		}
    }

	private void handleCountryChange()
    {
		// Matches on the display name, not the code, ignoring case; the selected item is assumed
		// to be a String from DropDownAdapter.
		if (((String)_countryTextField.getSelectedItem()).equalsIgnoreCase("Australia"))
		{
			// Focus order follows whichever state control is visible.
			_countryTextField.setNextFocusDownId(_stateTextFieldAU.getId());
			_stateTextField.setVisibility(View.GONE);
			_stateTextFieldAU.setVisibility(View.VISIBLE);
			// Clears the hidden free-text state. When Australia is picked but the state drop-down
			// is left on its placeholder, registerUser falls back to this field, so clearing it
			// means no state is sent.
			_stateTextField.setText("");
		}
		else
		{
			_countryTextField.setNextFocusDownId(_stateTextField.getId());
			_stateTextField.setVisibility(View.VISIBLE);
			_stateTextFieldAU.setVisibility(View.GONE);
			// Resets the hidden Australian state to its placeholder so an earlier pick is not sent
			// for another country.
			_stateTextFieldAU.setSelection(0);
		}
    }

	private void registerUser(View sender)
	{
		// A visible loading view means a request is in flight, so the tap is ignored.
		if (_loadingView.getVisibility() != View.VISIBLE)
		{
			App.dismissKeyboard(sender);

			// Checks run in order and only the first failing one shows an alert. Message texts
			// come from shared preferences with a null default.
			if (App.getNetworkStatus() == NetworkReachabilityStatus.NOT_REACHABLE
					|| App.getNetworkStatus() == NetworkReachabilityStatus.UNKNOWN)
			{
				new Builder(getActivity()).setMessage(App.getSharedPreferences().getString("emNetworkUnavailableSubmit", null)).
				setPositiveButton("OK", null).show();
			}
			else if (!_privacyAcceptButton.isChecked())
			{
				new Builder(getActivity()).setMessage(App.getSharedPreferences().getString("emTCAcceptance", null)).setPositiveButton(
						"OK", null).show();
			}
			else if (((String)_countryTextField.getSelectedItem()).equalsIgnoreCase(countryDic.get("")))
			{
				new Builder(getActivity()).setMessage(App.getSharedPreferences().getString("emRequiredFieldEmpty", null)).setPositiveButton(
						"OK", null).show();
			}
			else
			{
				// Only non-empty fields and real selections are added; blank inputs produce no key
				// at all.
				HashMap<String, String> userDic = new HashMap<String, String>();
				if (_firstTextField.getText().length() > 0)
					userDic.put("userFirstName", _firstTextField.getText().toString());
				if (_lastTextField.getText().length() > 0)
					userDic.put("userLastName", _lastTextField.getText().toString());
				if (_emailTextField.getText().length() > 0)
					userDic.put("userEmail", _emailTextField.getText().toString());
				if (!((String)_genderTextField.getSelectedItem()).equalsIgnoreCase(genderArray[0]))
					userDic.put("userGender", (String)_genderTextField.getSelectedItem());
				if (_phoneTextField.getText().length() > 0)
					userDic.put("userPhone", _phoneTextField.getText().toString());
				// Date of birth is sent only when all three parts are non-empty, joined as
				// year-month-day exactly as typed. For example, dd "7", mm "03" and yyyy "1990"
				// give "1990-03-7", with no padding or range check.
				if (_ddTextField.getText().length() > 0 && _mmTextField.getText().length() > 0 && _yyyyTextField.getText().length() > 0)
					userDic.put("userDOB", String.format("%s-%s-%s", _yyyyTextField.getText(), _mmTextField.getText(), _ddTextField.getText()));
				if (!((String)_countryTextField.getSelectedItem()).equalsIgnoreCase(countryDic.get("")))
				{
					String code = null;
					// Reverse lookup from display name to code; the loop does not stop early, so
					// if two codes share a name the last one wins. If none matches, the code stays
					// null.
					for (Entry<String, String> entry : countryDic.entrySet())
					{
						if (entry.getValue().equalsIgnoreCase((String)_countryTextField.getSelectedItem()))
							code = entry.getKey();
					}
					userDic.put("userCountry", code);
				}
				// The Australian drop-down wins when it holds a real state. Otherwise the
				// free-text field is used if non-empty, which for Australia is normally blank
				// after handleCountryChange cleared it.
				if (((String)_countryTextField.getSelectedItem()).equalsIgnoreCase("Australia")
						&& !((String)_stateTextFieldAU.getSelectedItem()).equalsIgnoreCase(stateArray[0]))
					userDic.put("userState", (String)_stateTextFieldAU.getSelectedItem());
				else if (_stateTextField.getText().length() > 0)
					userDic.put("userState", _stateTextField.getText().toString());
				// Checkbox states are sent as the strings "1" and "0", so both keys are always
				// present.
				userDic.put("smsNotifications", _smsNotificationButton.isChecked() ? "1" : "0");
				userDic.put("emailNotificatons", _emailNotificationButton.isChecked() ? "1" : "0");
				Customer customer = Customer.getInstance();
				// Facebook sign-ups add the login type and the token of the active Facebook
				// session. Both paths send an analytics event that differs only in its label.
				if (customer.isFBUser)
				{
					userDic.put("loginType", "fb");
					userDic.put("accessToken", Session.getActiveSession().getAccessToken());
					GATrackerHelper.sendEvent("Home", "Register", "Facebook", 0);
				}
				else
				{
					GATrackerHelper.sendEvent("Home", "Register", "Normal", 0);
				}

				// Shown before the request so the guard at the top of registerUser blocks repeat
				// taps until onComplete hides it again.
				_loadingView.setVisibility(View.VISIBLE);
				DataLoader.loadData(userDic, new DataProgressListener()
				{
					// Progress updates are ignored; the loading view stays a plain spinner.
					public void onProgress(int numberOfFinishedOperations, int totalNumberOfOperations)
					{
					}
				}, new DataCompletionListener()
				{
					// Only auth decides the outcome; success and userExists are not consulted.
					// The progress bar is hidden in both branches so the form can be submitted
					// again. A form left or recreated while the request ran has no activity to act
					// on, so it only hides the progress bar.
					public void onComplete(boolean success, boolean userExists, boolean auth)
					{
						if (getActivity() != null)
						{
							if (auth)
								((LoginActivity)getActivity()).dismissLogin();
							else
							{
								new Builder(getActivity()).setMessage(
										App.getSharedPreferences().getString("emRegisterFailure", null)).setPositiveButton("OK", null).show();
							}
						}
						_loadingView.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Launches WebViewActivity with the stored HTML under the "html" extra and a fixed title. It
	 * needs an attached activity, which holds while the button it serves is on screen.
	 */
	private void showPrivacy(View sender)
	{
		if (_privacy != null && !_privacy.isEmpty())
		{
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("title", "Privacy Policy");
			intent.putExtra("html", _privacy);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Builds each row in code instead of from a layout resource, which is why 0 is passed as the
	 * resource id. Position 0, the placeholder, is drawn in the placeholder colour when closed and
	 * with transparent text in the open list, so it appears blank there. Padding values pass
	 * through Device.toPixels.
	 */
	@SuppressWarnings("unused") private class DropDownAdapter extends ArrayAdapter<String>
	{
		public DropDownAdapter(Context context, List<String> objects)
		{
			super(context, 0, objects);
		}

		@Override public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Reuses getView's row and only changes padding and text colour for the open list.
			TextView view = (TextView)getView(position, convertView, parent);
			view.setPadding(Device.toPixels(11), Device.toPixels(8), Device.toPixels(11), Device.toPixels(8));
			view.setTextColor(position == 0 ? Color.TRANSPARENT : Color.WHITE);

			return view;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh Label is made on every call; convertView is not reused.
			Label view = new Label(getContext());
			view.setTextSize(14);
			view.setTextColor(position == 0 ? getResources().getColor(R.color.placeholder_text) : Color.BLACK);
			view.setPadding(Device.toPixels(2), Device.toPixels(9), Device.toPixels(2), Device.toPixels(10));
			view.setText(getItem(position));

			return view;
		}
	}
}
