/*
 * Process-wide customer profile, restored from the archive key "customerInfo" on the first
 * getInstance call and written back by save. testProperty checks one condition map with name,
 * value and equals keys against the billing country, the billing state, the gender or the age
 * derived from birthDate.
 */
package com.galvarex.cottonon.model;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Customer Info
 */

public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Customer INSTANCE = null;

	public String customerID;

	public String email;
	public String firstName;
	public String lastName;
	public String name;
	public String bStreet;
	public String bSuburb;
	public String bCity;
	public String bState;
	public String bPostCode;
	public String bCountry;
	public String dStreet;
	public String dSuburb;
	public String dCity;
	public String dState;
	public String dPostCode;
	public String dCountry;
	public String phone;
	public String gender;
	public String birthDate;

	public boolean receiveEmail;
	public boolean receiveSMS;
	public boolean isFBUser;

	private boolean _isLoggedIn;

	/**
	 * Synchronized so that concurrent first callers share one restore. Any restore failure is
	 * silently ignored and a blank customer is used.
	 */
	public synchronized static Customer getInstance() {
		if (INSTANCE == null) {
			try { INSTANCE = (Customer) Archiver.retrieve("customerInfo"); } catch (Exception ex) { }
			if (INSTANCE == null) INSTANCE = new Customer();
		}
		return INSTANCE;
	}

	private Customer() { }

	/**
	 * Passes INSTANCE as it stands, which is still null until getInstance has run.
	 */
	public static void save() {
		Archiver.persist("customerInfo", INSTANCE);
	}

	public boolean isLoggedIn(){
		return _isLoggedIn;
	}
	public void setIsLoggedIn(boolean isLoggedIn) {
		if (isLoggedIn != _isLoggedIn) {
			_isLoggedIn = isLoggedIn;
		}
	}

	/**
	 * Returns false for a null map or an unrecognised name. For the four known names, a false or
	 * missing equals inverts the match, so a condition without equals succeeds only when the
	 * customer does not match.
	 */
	public boolean testProperty(HashMap<String, Object> property) {
		boolean testValue = false;

		if (property != null) {
			// country
			if (Utils.optMapValue(property, "name", "").equals("country")) {
				// The country value is a list, and the test is membership of bCountry in it. A
				// missing list gives an empty one, so nothing matches.
				testValue = ((List)Utils.optMapValue(property, "value", new ArrayList<String>())).contains(bCountry);
				if (!(boolean)Utils.optMapValue(property, "equals", false))
					testValue = !testValue;
			}
			// state
			else if(Utils.optMapValue(property, "name", "").equals("state")) {
				// A missing value defaults to the string "null". A null bState never matches.
				testValue = (bState != null && bState.equals(Utils.optMapValue(property, "value", "null")));
				if (!(boolean)Utils.optMapValue(property, "equals", false))
					testValue = !testValue;
			}
			// gender
			else if (Utils.optMapValue(property, "name", "").equals("gender")) {
				testValue = (gender != null && gender.equals(Utils.optMapValue(property, "value", "null")));
				if (!(boolean)Utils.optMapValue(property, "equals", false))
					testValue = !testValue;
			}
			// age
			else if (Utils.optMapValue(property, "name", "").equals("age")) {
				int age = 0;
				// The value must be a list of two numeric strings, min then max, both inclusive.
				// These are parsed outside the try, so a malformed range throws out of
				// testProperty.
				int min = Integer.parseInt((String)((List<Object>)property.get("value")).get(0));
				int max = Integer.parseInt((String)((List<Object>)property.get("value")).get(1));
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					Date birth = formatter.parse(birthDate);
					Calendar dob = Calendar.getInstance();
					dob.setTime(birth);
					Calendar today = Calendar.getInstance();
					// Starts from the difference in years, then subtracts one when this year's
					// birthday has not yet come. For example, a birthday later in the current
					// month makes the age one less than the year difference.
					age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
					if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
						age --;
					} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
							&& today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
						age --;
					}
				} catch (Exception ex) {
					App.log(ex);
				}
				// If birthDate was null or failed to parse, age is still 0. A range such as "0" to
				// "17" then matches.
				testValue = (age >= min && age <= max);
				if (!(boolean)Utils.optMapValue(property, "equals", false))
					testValue = !testValue;
			}
		}
		return testValue;
	}
}
