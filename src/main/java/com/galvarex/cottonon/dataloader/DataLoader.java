/*
 * Sends the app's server calls (authentication with content sync, configuration, stores, push read
 * receipts, geocoding and terms) through HTTPRequests.QUEUE and reports each result through
 * listener callbacks, broadcasts and timing events. loadData authenticates and fills the Customer
 * singleton. When the content has changed, it updates Views and ContentItemList, queues downloads
 * for files not yet cached in the archive directory, and polls until they finish or 30 seconds
 * pass. Configuration and content refresh themselves: each successful response reads a period in
 * seconds from shared preferences and arms a one-shot Timer that calls updateConfig or
 * updateContent, and those repeat the request and so rearm the timer. The other methods read their
 * endpoint addresses and refresh periods from shared preferences, which is where
 * downloadConfigData copies the server's settings.
 */
package com.galvarex.cottonon.dataloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvarex.cottonon.App;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.Async;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.handy.ByteArrayRequestOperation;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.HTTPRequests;
import com.galvarex.cottonon.handy.Holder;
import com.galvarex.cottonon.handy.JSONObjectRequestOperation;
import com.galvarex.cottonon.handy.JSONUtils;
import com.galvarex.cottonon.handy.LocaleUtils;
import com.galvarex.cottonon.handy.Utils;
import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.model.Customer;
import com.galvarex.cottonon.model.StoresList;
import com.galvarex.cottonon.model.Views;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the two refresh timers and their fire dates are shared by every
 * caller in the process.
 */
public class DataLoader {

	/**
	 * The flags arrive as (success, userExists, authenticated). A network error or an inactive
	 * version gives false, false, false; an unknown user gives true, false, false; an accepted
	 * login ends with true, true, true.
	 */
	public static interface DataCompletionListener {
		void onComplete(boolean success, boolean userExists,
				boolean authenticated);
	}

	public static interface FailureListener {
		void onFailure();
	}

	/**
	 * Called only when a download in loadData succeeds. The total is the size of the download map,
	 * and finished counts include failed downloads, but a failure itself triggers no call.
	 */
	public static interface DataProgressListener {
		void onProgress(int numberOfFinishedOperations,
				int totalNumberOfOperations);
	}

	/**
	 * Holds the one pending content refresh; every successful auth cancels it before scheduling a
	 * new one, so refreshes from this class do not pile up.
	 */
	private static Timer contentRefreshTimer;
	/**
	 * Epoch milliseconds at which the pending content refresh fires; stays 0 until a positive
	 * refresh period has been scheduled.
	 */
	public static long contentRefreshTimerFireDate;

	/**
	 * Builds the auth POST from the caller's userDic plus fixed and device fields, queues it, and
	 * returns the queued operation; the outcome arrives only through completion.
	 */
	public static JSONObjectRequestOperation loadData(Map<String, String> userDic,
			final DataProgressListener progressListener,
			final DataCompletionListener completion) {
		// The endpoint comes from stored settings, with null as the default when none has been
		// saved.
		final String url = App.getSharedPreferences().getString("authUrl", null);
		HashMap<String, String> postDic = new HashMap<String, String>();

		// Caller fields go in first, so any fixed key set below overwrites a caller entry with the
		// same name.
		postDic.putAll(userDic);
		postDic.put("orgIdentifier", "CottonOn");
		postDic.put("appName", "CottonOn");
		postDic.put("vendorId", Device.UNIQUE_ID);
		postDic.put("appVersion", App.VERSION);
		postDic.put("deviceModel", Device.MODEL);
		// Seconds of the last successful auth, written by the success path below. Locale.US keeps
		// a dot as the decimal separator, so the default 0 is sent as 0.000000.
		postDic.put("lastUpdateStamp", String.format(Locale.US, "%f", App
				.getSharedPreferences().getFloat("AuthLastUpdatedStamp", 0)));

		String deviceToken = App.getSharedPreferences().getString("deviceToken",
				"");

		// Push fields are sent only when a device token has been stored; an empty token leaves out
		// both deviceToken and certificate.
		if (deviceToken.length() > 0) {
			postDic.put("deviceToken", deviceToken);

			String cert = "pro";
			postDic.put("certificate", cert);
		}

		final long intervalStart = new Date().getTime();

		JSONObjectRequestOperation operation = new JSONObjectRequestOperation(
				Request.Method.POST, url, postDic,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject data) {
						long intervalEnd = new Date().getTime();
						// A null body counts as reached but not authenticated, reported as (true,
						// true, false).
						if (data == null) {
							GATrackerHelper.sendTiming("API Requests",
									intervalEnd - intervalStart, "Auth",
									"Auth failed");
							if (completion != null) {
								completion.onComplete(true, true, false);
							}
						} else if (data.optString("versionExists", "").equals(
								"success")) {
							// An absent userExists is treated as false.
							if (data.optBoolean("userExists", false)) {
								if (data.optString("auth", "").equals(
										"success")) {
									// contentRefreshPeriod is a string of seconds from stored
									// settings. A non-numeric value throws NumberFormatException
									// here, and 0 or less leaves no refresh scheduled.
									double interval = Double
											.parseDouble(App
													.getSharedPreferences()
													.getString(
															"contentRefreshPeriod",
															"0"));

									if (interval > 0) {

										// Cancel and purge the old timer so that only one content
										// refresh is pending after each login.
										if (contentRefreshTimer != null) {
											contentRefreshTimer.cancel();
											contentRefreshTimer.purge();
										}
										// Example: a period of "600" schedules updateContent
										// 600000 ms from now and sets the fire date to now plus
										// 600000. updateContent calls loadData again, which rearms
										// this timer.
										contentRefreshTimer = new Timer();
										contentRefreshTimer.schedule(
												new TimerTask() {

													@Override
													public void run() {
														updateContent();
													}
												},
												(long) (1000 * interval)
												);
										contentRefreshTimerFireDate = new Date()
												.getTime()
												+ (long) (1000 * interval);
									}

									// Profile fields are copied from the ms object; a missing key
									// leaves the field null, or false for the two notification
									// flags.
									JSONObject msDic = data
											.optJSONObject("ms");

									Customer customer = Customer.getInstance();
									customer.customerID = msDic.optString(
											"UserId", null);
									customer.firstName = msDic.optString(
											"FirstName", null);
									customer.lastName = msDic.optString(
											"LastName", null);
									customer.email = msDic.optString("Email",
											null);
									// This path only sets isFBUser to true; it does not clear it
									// for other login types.
									if (userDic.get("loginType") != null
											&& userDic.get("loginType")
													.equals("fb")) {
										customer.isFBUser = true;
									}
									customer.bCountry = msDic.optString(
											"Country", null);

									customer.bState = msDic.optString("State",
											null);
									customer.birthDate = msDic.optString("DOB",
											null);
									customer.gender = msDic.optString("Gender",
											null);

									customer.receiveEmail = msDic
											.optBoolean("emailNotification",
													false);
									customer.receiveSMS = msDic.optBoolean(
											"smsNotifications", false);
									// The customer is marked logged in and saved before the auth
									// stamp is written.
									customer.setIsLoggedIn(true);
									Customer.save();
									GATrackerHelper.sendTiming("API Requests",
											intervalEnd - intervalStart,
											"Auth", "Auth succeed");

									// The stamp is stored in seconds as a float (an end time of
									// 1500 ms becomes 1.5) and is sent back as lastUpdateStamp on
									// the next call.
									App.getSharedPreferences()
											.edit()
											.putFloat("AuthLastUpdatedStamp",
													intervalEnd / 1000f)
											.commit();

									// A missing contentChanged flag is treated as true, so the
									// content is processed.
									if (data.optBoolean("contentChanged", true)) {
										JSONObject cmsDic = data
												.optJSONObject("cms");
										if (cmsDic != null) {
											// Views and ContentItemList apply the new lists and
											// return the URLs each one needs downloaded; the two
											// lists are then merged into one.
											List<String> viewDownloads = Views
													.updateViews(cmsDic
															.optJSONArray("ViewList"));
											List<String> contentDownloads = ContentItemList
													.updateModules(cmsDic
															.optJSONArray("ContentPack"));

											// downloads
											List<String> downloadFiles = new ArrayList<String>(
													viewDownloads);
											downloadFiles
													.addAll(contentDownloads);

											// Keyed by URL, so a URL listed twice gets one
											// download. Each value pairs the request with its
											// outcome: null while pending, a byte array on
											// success, a VolleyError on failure. It is concurrent
											// because the polling timer reads it on its own thread
											// while download callbacks write to it.
											final Map<String, Pair<ByteArrayRequestOperation, Object>> operations = new ConcurrentHashMap<String, Pair<ByteArrayRequestOperation, Object>>();

											for (final String url : downloadFiles) {
												// The cache file name is the URL's last path
												// segment, so two URLs that end in the same name
												// share one file.
												File pathToSave = new File(
														Archiver.getArchivePath()
																+ Uri.parse(url)
																.getLastPathSegment());

												// Only files that are not cached yet are downloaded
												if (!pathToSave.exists()) {
													addDownloadOperation(
															operations,
															url, pathToSave,
															progressListener);
												}
											}

											// ARSettings is handled only when it is a JSON object.
											// Its dat and xml URLs are keyed by their MD5 digests,
											// so equal digests would leave a single entry.
											if (cmsDic.opt("ARSettings") != null
													&& cmsDic
															.opt("ARSettings") instanceof JSONObject) {
												Map<String, String> arFiles = new HashMap<String, String>();
												arFiles.put(
														cmsDic.optJSONObject(
																"ARSettings")
																.optString(
																		"datMd5"),
														cmsDic.optJSONObject(
																"ARSettings")
																.optString(
																		"dat"));
												arFiles.put(
														cmsDic.optJSONObject(
																"ARSettings")
																.optString(
																		"xmlMd5"),
														cmsDic.optJSONObject(
																"ARSettings")
																.optString(
																		"xml"));

												// ARConfigPath is recorded before the AR downloads
												// start, whatever their result.
												App.getSharedPreferences()
														.edit()
														.putString(
																"ARConfigPath",
																"ar_targets.xml")
														.commit();

												for (String md5 : arFiles
														.keySet()) {
													String url = arFiles
															.get(md5);
													// The local name keeps the URL's extension: a URL
													// ending in targets.xml is saved as ar_targets.xml.
													File pathToSave = new File(
															Archiver.getArchivePath()
																	+ String.format(
																			"ar_targets.%s",
																			url.substring(
																					url.lastIndexOf(".") + 1,
																					url.length())));

													// Unlike content files, AR files are fetched again
													// when the cached copy's digest differs from the
													// expected MD5.
													if (!pathToSave.exists()
															|| !Utils.md5Digest(
																	pathToSave)
																	.equals(md5)) {
														addDownloadOperation(
																operations,
																url,
																pathToSave,
																progressListener);
													}
												}
											}

											// Requests are queued only after the whole map is
											// built, so progress and polling counts include every
											// file from the start.
											if (operations.size() > 0) {
												for (String url : operations
														.keySet()) {
													HTTPRequests.QUEUE
															.add(operations
																	.get(url).first);
												}

												// The wait is set up off the calling thread; each of
												// the two Timers below runs on its own thread.
												Async.doOnBackgroundThread(new Async.Task() {

													@Override
													public void execute(
															Context context) {
														// A one-shot timer sets timeoutFlag after 30
														// seconds, which lets the poll finish even if some
														// downloads never answer.
														final Timer timeoutTimer = new Timer();
														final Holder<Boolean> timeoutFlag = new Holder<Boolean>(
																false);

														timeoutTimer
																.schedule(
																		new TimerTask() {

																			@Override
																			public void run() {
																				timeoutFlag
																						.setValue(true);
																			}
																		},
																		30 * 1000);

														final Timer checkTimer = new Timer();
														// Polls every 250 ms, first after 250 ms. A download
														// counts as done once its pair holds any outcome,
														// errors included. Example: with three files, two
														// saved and one failed, the count is 3 of 3 and the
														// wait completes; with one still pending it keeps
														// polling until the 30-second flag is set.
														checkTimer
																.scheduleAtFixedRate(
																		new TimerTask() {

																			@Override
																			public void run() {
																				int completionCount = 0;
																				for (Pair<ByteArrayRequestOperation, Object> operation : operations
																						.values()) {
																					if (operation.second != null) {
																						completionCount++;
																					}
																				}

																				if (completionCount != operations
																						.size()
																						&& !timeoutFlag
																								.getValue()) {
																					return;
																				}

																				// Both timers are cancelled so the completion step
																				// runs only once.
																				timeoutTimer
																						.cancel();
																				timeoutTimer
																						.purge();

																				checkTimer
																						.cancel();
																				checkTimer
																						.purge();

																				if (completion != null) {
																					// The ContentRefreshed broadcast and the completion
																					// call both happen on the main thread; when
																					// completion is null, neither happens on this path.
																					Async.doOnMainThread(new Async.Task() {

																						@Override
																						public void execute(
																								Context context) {
																							BroadcastCenter
																									.getInstance()
																									.postBroadcast(
																											"ContentRefreshed",
																											null);
																							completion
																									.onComplete(
																											true,
																											true,
																											true);
																						}
																					});
																				}
																			}
																		},
																		250,
																		250);
													}
												});
											} else {
												// With nothing to download, the refresh completes at
												// once, on the response callback's thread.
												BroadcastCenter.getInstance()
														.postBroadcast(
																"ContentRefreshed",
																null);
												if (completion != null) {
													completion.onComplete(true,
															true, true);
												}
											}
										} else if (completion != null) {
											// A missing cms object still counts as a successful
											// authenticated load.
											completion.onComplete(true, true,
													true);
										}
									} else {
										// Content unchanged: report success right away without
										// touching views or files.
										if (completion != null) {
											completion.onComplete(true, true,
													true);
										}
									}

									// The store list is refreshed after every successful auth,
									// whatever happened to the content, at the lowest thread
									// priority. Coordinates 0,0 are sent and the listeners do
									// nothing, since downloadStores itself updates StoresList and
									// broadcasts.
									Async.doOnBackgroundThread(
											new Async.Task() {
												@Override
												public void execute(
														Context context) {
													downloadStores(
															0,
															0,
															new StoresSuccessListener() {
																@Override
																public void onSuccess(
																		List<Map<String, Object>> locations) {
																}
															}, new FailureListener() {
																@Override
																public void onFailure() {
																}
															});									
												}
											}, Process.THREAD_PRIORITY_LOWEST);
								} else {
									// An auth value other than success broadcasts AuthFailed and
									// reports (true, true, false).
									BroadcastCenter.getInstance()
											.postBroadcast("AuthFailed", null);
									GATrackerHelper.sendTiming("API Requests",
											intervalEnd - intervalStart, "Auth",
											"Auth failed");
									if (completion != null) {
										completion.onComplete(true, true, false);
									}
								}
							} else {
								// A userExists that is false or absent reports (true, false,
								// false).
								GATrackerHelper.sendTiming("API Requests",
										intervalEnd - intervalStart, "Auth",
										"User doesn't exist");
								if (completion != null) {
									completion.onComplete(true, false, false);
								}
							}
						} else {
							// A versionExists value other than success means the app version is
							// inactive: it broadcasts and reports (false, false, false).
							BroadcastCenter.getInstance().postBroadcast(
									"VersionInactive", null);

							GATrackerHelper.sendTiming("API Requests",
									intervalEnd - intervalStart, "Auth",
									"Version inactive");
							if (completion != null) {
								completion.onComplete(false, false, false);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A transport error reports the same (false, false, false) as an inactive
						// version, but with no broadcast.
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Auth",
								"Request failed");
						if (completion != null) {
							completion.onComplete(false, false, false);
						}
					}
				});
		HTTPRequests.QUEUE.add(operation);

		return operation;
	}

	/**
	 * Creates a download request and registers it in operations with a null outcome but does not
	 * queue it; the caller adds it to the queue.
	 */
	private static void addDownloadOperation(
			final Map<String, Pair<ByteArrayRequestOperation, Object>> operations,
			final String url,
			final File pathToSave,
			final DataProgressListener progressListener) {
		// The listeners need the request object, which exists only after they are built, so it
		// reaches them through a Holder filled in below.
		final Holder<ByteArrayRequestOperation> request = new Holder<ByteArrayRequestOperation>();
		ByteArrayRequestOperation downloadOperation = new ByteArrayRequestOperation(Request.Method.GET, url, null,
				new Response.Listener<byte[]>() {

					@Override
					public void onResponse(byte[] response) {
						// Writes the whole body to pathToSave; try-with-resources closes the
						// stream even when the write throws.
						try (FileOutputStream output = new FileOutputStream(
									pathToSave)) {
							output.write(response);
							output.flush();
						} catch (Exception e) {
							App.logf(
									"App.writeFile() exception for file named %s: %s",
									pathToSave, e.toString());
							// A partly written file would pass the exists check and never be
							// downloaded again.
							pathToSave.delete();
						}

						// The bytes are stored as the outcome even when saving failed, so a failed
						// write still counts as done.
						operations.put(url, new Pair<ByteArrayRequestOperation, Object>(request
								.getValue(), response));

						// Progress counts entries that have an outcome, errors included. For
						// example, with 2 saved, 1 failed and 1 pending, this download reports 3
						// of 4.
						if (progressListener != null) {
							int completionCount = 0;
							for (Pair<ByteArrayRequestOperation, Object> operation : operations
									.values()) {
								if (operation.second != null) {
									completionCount++;
								}
							}
							progressListener.onProgress(completionCount,
									operations.size());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed download stores the error as its outcome, which ends its wait
						// but reports no progress.
						operations.put(url, new Pair<ByteArrayRequestOperation, Object>(request
								.getValue(), error));
					}
				});
		request.setValue(downloadOperation);

		// A null outcome marks the entry as pending until one of the listeners above replaces it.
		operations.put(url, new Pair<ByteArrayRequestOperation, Object>(request
				.getValue(), null));
	}

	public static interface SuccessListener {
		void onSuccess();
	}

	/**
	 * Holds the one pending config refresh, which is replaced after each successful config load.
	 */
	private static Timer configRefreshTimer;
	/**
	 * Epoch milliseconds at which the pending config refresh fires; 0 until one is scheduled.
	 */
	public static long configRefreshTimerFireDate;

	/**
	 * Posts the app identity to the config endpoint, copies the returned Settings into shared
	 * preferences, and arms the next refresh.
	 */
	public static JSONObjectRequestOperation downloadConfigData(
			final SuccessListener success, final FailureListener failure) {
		HashMap<String, String> postDic = new HashMap<String, String>();
		postDic.put("appName", "CottonOn");
		postDic.put("appVersion", App.VERSION);
		postDic.put("orgIdentifier", "CottonOn");
		final long intervalStart = new Date().getTime();

		// A stored configUrl takes precedence over the built-in default endpoint.
		String url = App.getSharedPreferences().getString("configUrl", "https://config-host.example/api/v4/config");
		JSONObjectRequestOperation operation = new JSONObjectRequestOperation(
				Request.Method.POST, url, postDic,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject data) {
						long intervalEnd = new Date().getTime();
						// A null body and an inactive version are handled alike: a broadcast, then
						// failure, with nothing stored.
						if (data == null
								|| !data.optString("versionExists", "")
										.equals("success")) {
							BroadcastCenter.getInstance().postBroadcast(
									"VersionInactive", null);
							GATrackerHelper.sendTiming("API Requests",
									intervalEnd - intervalStart, "Config",
									"Version inactive");
							if (failure != null) {
								failure.onFailure();
							}
							return;
						}

						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Config",
								"Request succeed");
						JSONObject configDic = data.optJSONObject("Settings");
						SharedPreferences.Editor userDefaults = App.getSharedPreferences().edit();
						@SuppressWarnings("unchecked")
						Iterator<String> iterator = configDic.keys();
						// Only non-empty string values are written, so an empty or null setting
						// keeps the previously stored value instead of clearing it.
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = configDic.optString(key, null);
							if (value != null && value.length() > 0) {
								userDefaults.putString(key, value);
							}
						}
						// The terms text is stored beside the settings and committed in the same
						// edit.
						String tc = data.optString("TermsConditions", null);
						if (tc != null) {
							userDefaults.putString("TermsConditions", tc);
						}
						userDefaults.commit();

						// The refresh period is read after the commit, so a configRefreshPeriod
						// sent in this response takes effect at once.
						double interval = Double.parseDouble(App
								.getSharedPreferences().getString(
										"configRefreshPeriod", "0"));
						if (interval > 0) {
							if (configRefreshTimer != null) {
								configRefreshTimer.cancel();
								configRefreshTimer.purge();
							}
							configRefreshTimer = new Timer();
							configRefreshTimer.schedule(new TimerTask() {

								@Override
								public void run() {
									updateConfig();
								}
							}, (long) (1000 * interval));
							configRefreshTimerFireDate = new Date().getTime()
									+ (long) (1000 * interval);
						}
						// The background fetch interval follows contentRefreshPeriod, read after
						// the new settings are saved.
						App.setMinimumBackgroundFetchInterval(Double
								.parseDouble(App
										.getSharedPreferences()
										.getString("contentRefreshPeriod", "0")));
						if (success != null) {
							success.onSuccess();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Config",
								"Request failed");
						if (failure != null) {
							failure.onFailure();
						}
					}
				});
		HTTPRequests.QUEUE.add(operation);

		return operation;
	}

	/**
	 * Repeats the config request with no-op listeners; the config timer calls this.
	 */
	public static void updateConfig() {
		downloadConfigData(new SuccessListener() {

			@Override
			public void onSuccess() {
			}
		}, new FailureListener() {

			@Override
			public void onFailure() {
			}
		});
	}

	/**
	 * Re-runs authentication with no-op listeners; the content timer calls this. Only a logged-in
	 * customer with isFBUser set sends loginType fb, plus the active Session's access token when
	 * one exists. Otherwise userDic is empty and only the fixed and device fields are sent.
	 */
	public static void updateContent() {
		Customer customer = Customer.getInstance();
		HashMap<String, String> userDic = new HashMap<String, String>();

		if (customer.isLoggedIn() && customer.isFBUser) {
			userDic.put("loginType", "fb");
			if (Session.getActiveSession() != null
					&& Session.getActiveSession().getAccessToken() != null) {
				userDic.put("accessToken", Session.getActiveSession()
								.getAccessToken());
			}
		}

		loadData(userDic, new DataProgressListener() {
			@Override
			public void onProgress(int numberOfFinishedOperations,
					int totalNumberOfOperations) {
			}
		}, new DataCompletionListener() {
			@Override
			public void onComplete(boolean success, boolean userExists,
					boolean authenticated) {
			}
		});
	}

	/**
	 * Posts a read receipt for a push notification and returns the already queued request; the
	 * response body is ignored and only a timing event is sent.
	 */
	public static Request gcmRead(String gcmID) {
		HashMap<String, String> postDic = new HashMap<String, String>();
		postDic.put("appName", "CottonOn");
		postDic.put("appVersion", App.VERSION);
		postDic.put("orgIdentifier", "CottonOn");
		postDic.put("vendorId", Device.UNIQUE_ID);
		postDic.put("deviceToken", App.getSharedPreferences().getString(
				"deviceToken", ""));
		postDic.put("deviceName", Build.MODEL);
		postDic.put("deviceVersion", Device.SYSTEM_VERSION);
		postDic.put("deviceModel", Device.MODEL);
		postDic.put("pushNotificationId", gcmID);

		String url = App.getSharedPreferences().getString(
				"pushNotificationReadUrl", "");

		final long intervalStart = new Date().getTime();

		JSONObjectRequestOperation operation = new JSONObjectRequestOperation(
				Request.Method.POST, url, postDic,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject data) {
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart,
								"Push Notification", "Read Receipt - Succeed");
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						long intervalEnd = new Date().getTime();
						// The failure label carries the error message, or "unknown error" when
						// there is none.
						GATrackerHelper
								.sendTiming(
										"API Requests",
										intervalEnd - intervalStart,
										"Push Notification",
										String.format(
												"Read Receipt - Failed - %s",
												(error == null || error.getMessage() == null ? "unknown error"
														: error.getMessage())));
					}
				});
		HTTPRequests.QUEUE.add(operation);

		return operation;
	}

	public static interface StoresSuccessListener {
		void onSuccess(List<Map<String, Object>> locations);
	}

	/**
	 * Posts the coordinates to the stores endpoint. The parsed locations replace StoresList on the
	 * main thread before StoresRefreshed is broadcast and success is called.
	 */
	public static Request downloadStores(final double latitude,
			final double longitude, final StoresSuccessListener success,
			final FailureListener failure) {
		String url = App.getSharedPreferences().getString("getStoresUrl", "");
		HashMap<String, String> postDic = new HashMap<String, String>();
		postDic.put("orgIdentifier", "CottonOn");
		postDic.put("appName", "CottonOn");
		postDic.put("vendorId", Device.UNIQUE_ID);
		postDic.put("appVersion", App.VERSION);
		// Locale.US with %f gives six decimals and a dot; for example, -33.8688 becomes
		// -33.868800.
		postDic.put("lat", String.format(Locale.US, "%f", latitude));
		postDic.put("lng", String.format(Locale.US, "%f", longitude));
		final long intervalStart = new Date().getTime();

		JSONObjectRequestOperation operation = new JSONObjectRequestOperation(
				Request.Method.POST, url, postDic,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject data) {
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Stores",
								"Succeed");

						// JSON parsing runs off the main thread, and the store update and
						// callbacks are moved back to it.
						Async.doOnBackgroundThread(new Async.Task() {
							@SuppressWarnings("unchecked")
							@Override
							public void execute(Context context) {
								final ArrayList<Map<String, Object>> locations = (ArrayList<Map<String, Object>>) JSONUtils
										.toList(data.optJSONArray("locations"));

								Async.doOnMainThread(new Async.Task() {

									@Override
									public void execute(Context context) {
										StoresList.updateStores(locations);
										BroadcastCenter.getInstance()
												.postBroadcast(
														"StoresRefreshed", null);
										if (success != null) {
											success.onSuccess(locations);
										}
									}
								});
							}
						});
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Stores",
								"Failed");
						if (failure != null) {
							failure.onFailure();
						}
					}
				});
		HTTPRequests.QUEUE.add(operation);

		return operation;
	}

	/**
	 * Filled lazily by initCountry and kept for the life of the process.
	 */
	private static Map<String, String> countryDic = null;

	private static void initCountry() {
		if (countryDic == null) {
			countryDic = LocaleUtils.getCountries();
		}
	}

	public static interface GeocodeSuccessListener {
		void onSuccess(double latitude, double longitude);
	}

	/**
	 * Looks up coordinates for a free-text address, with a region hint taken from the customer's
	 * country.
	 */
	public static JSONObjectRequestOperation geocode(final String address,
			final GeocodeSuccessListener success, final FailureListener failure) {

		initCountry();

		// The region defaults to AU and is replaced by the first countryDic key whose value
		// matches customer.bCountry, ignoring case. For example, a key X with value "Spain" and a
		// bCountry of "spain" gives region X.
		String region = "AU";

		Customer customer = Customer.getInstance();
		for (String key : countryDic.keySet()) {
			if (countryDic.get(key).equalsIgnoreCase(customer.bCountry)) {
				region = key;
				break;
			}
		}

		// A stored geocodeUrl overrides the default endpoint; the address and region are appended
		// as query parameters.
		String url = String
				.format(App.getSharedPreferences().getString("geocodeUrl", "http://maps.googleapis.com/maps/api/geocode/json") + "?address=%s&region=%s",
						address, region);

		final long intervalStart = new Date().getTime();

		JSONObjectRequestOperation operation = new JSONObjectRequestOperation(
				Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject data) {
						long intervalEnd = new Date().getTime();
						// Any status other than OK goes to failure.
						if (data.optString("status", "").equals("OK")) {
							GATrackerHelper.sendTiming("API Requests",
									intervalEnd - intervalStart,
									"Google Maps", "Succeed - status OK");
							JSONArray results = data.optJSONArray("results");
							// Only the first result is used
							if (results.length() > 0) {
								JSONObject location = results.optJSONObject(0)
										.optJSONObject("geometry")
										.optJSONObject("location");
								double latitude = location.optDouble("lat");
								double longitude = location.optDouble("lng");

								if (success != null) {
									success.onSuccess(latitude, longitude);
								}
							}
						} else {
							GATrackerHelper.sendTiming("API Requests",
									intervalEnd - intervalStart,
									"Google Maps", "status bad");
							if (failure != null) {
								failure.onFailure();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Google Maps",
								"Failed");
						if (failure != null) {
							failure.onFailure();
						}
					}
				});
		HTTPRequests.QUEUE.add(operation);

		return operation;
	}

	public static interface TermsConditionsSuccessListener {
		void onSuccess(String termsConditions);
	}

	/**
	 * Fetches the terms text, optionally for one country, and returns the already queued request.
	 */
	public static Request getTermsConditions(String country,
			final TermsConditionsSuccessListener success,
			final FailureListener failure) {
		String url = App.getSharedPreferences().getString(
				"termsConditionsUrl", "");
		HashMap<String, String> postDic = new HashMap<String, String>();
		postDic.put("orgIdentifier", "CottonOn");
		postDic.put("appName", "CottonOn");
		postDic.put("vendorId", Device.UNIQUE_ID);
		postDic.put("appVersion", App.VERSION);
		// userCountry is sent only for a non-empty country.
		if (country != null && !country.isEmpty()) {
			postDic.put("userCountry", country);
		}
		final long intervalStart = new Date().getTime();

		JSONObjectRequestOperation operation = new JSONObjectRequestOperation(
				Request.Method.POST, url, postDic,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject data) {
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Privacy",
								"Succeed");
						// Success is called even for a null body or a missing key, with null as
						// the text.
						if (success != null) {
							success.onSuccess(data == null ? null : data
									.optString("TermsConditions", null));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						long intervalEnd = new Date().getTime();
						GATrackerHelper.sendTiming("API Requests",
								intervalEnd - intervalStart, "Privacy",
								"Failed");
						if (failure != null) {
							failure.onFailure();
						}
					}
				});
		HTTPRequests.QUEUE.add(operation);

		return operation;
	}
}
