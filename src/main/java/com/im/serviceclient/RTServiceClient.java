/*
 * Client for a listings and user-account web service. Each public request method builds a URL, and
 * for signed-in calls a Cookie header from the current UserContext and the stored client id, then
 * passes it to Request (GET) or Post. Those start a new AsyncTask per call, which hands the
 * response body and a success flag back to an OnDownloadComplete callback on the main thread. The
 * callbacks parse the JSON with Gson into model objects, or into an RTServiceClientException on
 * error, and pass them to the caller's listener. Shared state is the user context, the client id
 * and two in-memory maps of recorded and downloaded programme ids. Changes are announced as string
 * events on the EventBus.
 */
package com.im.serviceclient;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.im.model.Channel;
import com.im.model.DiscoveryContent;
import com.im.model.Episode;
import com.im.model.ListingsPeriod;
import com.im.model.Platform;
import com.im.model.RTServiceClientException;
import com.im.model.Regions;
import com.im.model.SkyRecordResult;
import com.im.model.SkyRemoteRecordParameters;
import com.im.model.UserContext;
import com.im.model.UserPreferences;
import com.im.model.WatchlistId;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class RTServiceClient {

	/**
	 * Static but assigned by the constructor, so every instance and the static ResizeImageUrl
	 * share it, and the most recent construction wins. It stays null until an instance exists.
	 */
	private static String BASE_API_URL;
	/**
	 * Derived in the constructor by swapping the scheme; used for the user, watchlist and record
	 * calls, while the read-only catalogue calls use BASE_API_URL.
	 */
	private static String BASE_API_URL_SECURE;
	/**
	 * Read by ResizeImageUrl, so a client must be constructed before image URLs are built.
	 */
	public static String BASE_WEB_URL;

	private static final String DEFAULT_BBC_REGION = "BBC London";
	private static final String DEFAULT_ITV_REGION = "ITV London";

	private RTNotificationManager _notificationManager;

	/**
	 * Null until StoreSkyClientID is called; BuildAsHeader puts it into every signed-in request's
	 * cookie.
	 */
	private String Sky_ClientID;
	/**
	 * Null until Login, Register or RegisterAnonymous succeeds, or SetUserContext is called.
	 * Methods that read UserPreferences or FollowedWatchlistIds from it need it to be non-null.
	 */
	private UserContext _userContext;

	public UserContext GetUserContext() { return _userContext; }
	public void SetUserContext(UserContext userContext) { _userContext = userContext; }

	/**
	 * Called on the main thread by DownloadTask and PostTask. data is null after an IOException or
	 * when the server returned no body stream, and success reflects only the HTTP status code.
	 */
	private interface OnDownloadComplete {
		void OnComplete(String data, boolean success);
	}

	/**
	 * Compared without regard to case by IsSkyExcluded.
	 */
	private List<String> EXCLUDED_SKY_CHANNELS = Arrays.asList("BBC News Channel", "Challenge +1", "Challenge", "Sky News", "Sky News HD", "BBC News Channel HD");

	/**
	 * Both maps are keyed by PAID and hold a date per programme. They live only in memory and are
	 * moved in and out through the JSON string getters and setters.
	 */
	private HashMap<String, Date> _recordedProgrammes;
	private HashMap<String, Date> _downloadedProgrammes;
	private EventBus _eventBus;

	public RTServiceClient(String endPoint, String endpointWeb, EventBus eventBus) {

		_recordedProgrammes = new HashMap<String, Date>();
		_downloadedProgrammes = new HashMap<String, Date>();

		BASE_API_URL = endPoint;
		BASE_API_URL_SECURE = endPoint.replace("http", "https");

		BASE_WEB_URL = endpointWeb;

		_eventBus = eventBus;

		_notificationManager = new RTNotificationManager(_eventBus);
	}

	public String GetSkyClientID() { return Sky_ClientID; }

	public String GetRecordedString() {
		// Gson writes the Dates in its default format, which SetRecordedWithString reads back.
		return new GsonBuilder().create().toJson(_recordedProgrammes);
	}

	public String GetDownloadedString() {
		return new GsonBuilder().create().toJson(_downloadedProgrammes);
	}

	public RTNotificationManager getRTNotificationManager() { return _notificationManager; }

	/**
	 * Builds a resize URL on the web host for a source image. For url ".../pic.jpg", width 300,
	 * height 200 and mode "crop", the result is BASE_WEB_URL +
	 * "/namedimage/pic.jpg?quality=85&mode=crop&scale=both&anchor=center&bgcolor=transparent&width=300&height=200&404=tv&url="
	 * followed by the source path.
	 */
	public static String ResizeImageUrl(String url, int width, int height, String mode)
	{
		Crashlytics.setString("Resize_URL", url);

		String base = BASE_WEB_URL + "/namedimage";
		// The url must be non-null and contain a slash, because lastIndexOf returns -1 otherwise
		// and substring(-1) throws StringIndexOutOfBoundsException. The slash itself is kept,
		// which gives the "/" between namedimage and the file name.
		base += url.substring(url.lastIndexOf("/"));

		base += "?quality=85";
		base += "&mode=" + mode;
		base += "&scale=both";
		base += "&anchor=center";
		base += "&bgcolor=transparent";
		base += "&width=" + Integer.toString(width);
		base += "&height=" + Integer.toString(height);
		base += "&404=tv";
		base += "&url=" + url.replace("http://", "/remote/");

		return base;
	}

	/**
	 * Adds a single Cookie header carrying the watchlist id, auth token and client id, and returns
	 * the same ContentValues. With a null context nothing is added. Before StoreSkyClientID has
	 * run, string concatenation puts the text "null" in the SkyClientId part.
	 */
	private ContentValues BuildAsHeader(ContentValues headers, UserContext userContext) {
		if (userContext != null) {
			headers.put("Cookie", "WatchlistId=" + userContext.WatchlistId + "; AuthToken=" + userContext.AuthToken + "; SkyClientId=" + Sky_ClientID);
		}
		return headers;
	}

	/**
	 * Inverse of GetRecordedString. A null string makes Gson return null, and then the current map
	 * is left as it was.
	 */
	public void SetRecordedWithString(String recorded) {

		Gson gson = new GsonBuilder().create();
		HashMap<String, Date> recordedProgs = gson.fromJson(recorded, new TypeToken<HashMap<String, Date>>() {
		}.getType());

		if (recordedProgs != null) {

			// Clear the old recorded ones
			_recordedProgrammes.clear();

			// Keep only recordings whose start time is still in the future
			Date today = new Date();
			for (String i : recordedProgs.keySet()) {
				Date rwhen = recordedProgs.get(i);
				// Only entries still in the future survive a reload. An entry one hour from now is
				// kept; one from an hour ago is dropped. Because of the getTime call, a null date
				// in the JSON would throw here.
				if (rwhen.getTime() > today.getTime()) {
					_recordedProgrammes.put(i, rwhen);
				}
			}
		}
	}

	public void SetDownloadedWithString(String downloaded) {

		Gson gson = new GsonBuilder().create();
		HashMap<String, Date> downloadedProgs = gson.fromJson(downloaded, new TypeToken<HashMap<String, Date>>() {
		}.getType());

		if (downloadedProgs != null) {

			// Clear the old downloaded ones
			_downloadedProgrammes.clear();

			// Keep only downloads dated earlier than one day from now
			Date today = new Date();
			for (String i : downloadedProgs.keySet()) {
				Date dwhen = downloadedProgs.get(i);
				// The cut-off is now plus one day. Every past date passes, and so does a date up
				// to 24 hours ahead; a date two days ahead is dropped.
				if (dwhen.getTime() < today.getTime() + DateUtils.DAY_IN_MILLIS) {
					_downloadedProgrammes.put(i, dwhen);
				}
			}
		}
	}

	public boolean IsRecorded(String PAID, Date when) {
		// Needs an exact millisecond match with the stored start time, so the same PAID recorded
		// at a different time counts as not recorded. when must be non-null.
		return _recordedProgrammes.containsKey(PAID) && _recordedProgrammes.get(PAID).getTime() == when.getTime();
	}

	public boolean IsDownloaded(String PAID) {

		return _downloadedProgrammes.containsKey(PAID);
	}

	public void SetRecorded(String PAID, Date when) {
		// The map changes first and the event is posted after, so subscribers that call
		// GetRecordedString see the new entry.
		_recordedProgrammes.put(PAID, when);

		_eventBus.post("Store_Recorded");
	}

	public void SetDownloaded(String PAID, Date when) {
		// Any existing date for the same PAID is replaced; IsDownloaded looks only at the key.
		_downloadedProgrammes.put(PAID, when);
		_eventBus.post("Store_Downloaded");
	}

	/**
	 * A followed entry matches on either a shared episode id or a shared programme id. Entries
	 * whose id fields are null are skipped for that field. Returns false when no user context is
	 * set.
	 */
	public boolean IsFavourite(WatchlistId wID) {
		if (_userContext != null) {
			for (WatchlistId t : _userContext.FollowedWatchlistIds) {
				if ((t.episodeId != null && t.episodeId.equals(wID.episodeId)) || (t.programmeId != null && t.programmeId.equals(wID.programmeId))) {
					return true;
				}
			}
		}
		return false;
	}

	//////////////////////////
	// HTTP REQUEST METHODS //
	//////////////////////////

	public void GetWatchlist() {

		// Needs a signed-in context. On a failed or unparsable response nothing is reported, and
		// the current list and events stay as they were.
		String url = BASE_API_URL_SECURE + "watchlist/MyWatchlistIds";

		ContentValues headers = new ContentValues();
		headers = BuildAsHeader(headers, _userContext);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		Request(url, headers, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null && success) {

					Gson gson = new GsonBuilder().create();
					List<WatchlistId> myWatchlistIds = gson.fromJson(result, new TypeToken<List<WatchlistId>>() {
					}.getType());

					if (myWatchlistIds != null) {
						_userContext.FollowedWatchlistIds = myWatchlistIds;
						_eventBus.post("WATCHLIST_UPDATED");
					}
				}
			}
		});

	}

	/**
	 * Posts the id pair as JSON. The server answers with the full updated list, which replaces the
	 * context's list; then Success is called and WATCHLIST_UPDATED is posted.
	 */
	public void AddWatchlistID(String episodeID, String programmeID, final OnResult event) {

		String url = BASE_API_URL_SECURE + "watchlist/add";
		WatchlistId wID = new WatchlistId(episodeID, programmeID);

		ContentValues headers = new ContentValues();
		headers = BuildAsHeader(headers, _userContext);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		Gson gson = new GsonBuilder().create();
		String data = gson.toJson(wID);

		Post(url, headers, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {

				// A null body, or any exception while parsing, leads to Failed with an empty
				// exception. An error status with a body leads to Failed with the exception parsed
				// from that body.
				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							List<WatchlistId> myWatchlistIds = gson.fromJson(result, new TypeToken<List<WatchlistId>>() {}.getType());
							_userContext.FollowedWatchlistIds = myWatchlistIds;

							event.Success();
							_eventBus.post("WATCHLIST_UPDATED");
							return;

						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Mirrors AddWatchlistID against the delete endpoint. The returned list again replaces
	 * FollowedWatchlistIds as a whole, rather than the entry being removed locally.
	 */
	public void RemoveWatchlistID(String episodeID, String programmeID, final OnResult event) {
		String url = BASE_API_URL_SECURE + "watchlist/delete";
		WatchlistId wID = new WatchlistId(episodeID, programmeID);

		ContentValues headers = new ContentValues();
		headers = BuildAsHeader(headers, _userContext);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		Gson gson = new GsonBuilder().create();
		String data = gson.toJson(wID);

		Post(url, headers, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {

				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							List<WatchlistId> myWatchlistIds = gson.fromJson(result, new TypeToken<List<WatchlistId>>() {}.getType());
							_userContext.FollowedWatchlistIds = myWatchlistIds;

							event.Success();
							_eventBus.post("WATCHLIST_UPDATED");
							return;

						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Invalidate_Stored_Listings is posted before the request is sent, so listeners drop cached
	 * listings even if the save fails.
	 */
	public void SaveUserPreferences(final OnResult event) {
		_eventBus.post("Invalidate_Stored_Listings");

		String url = BASE_API_URL_SECURE + "userpreferences";

		ContentValues headers = new ContentValues();
		headers = BuildAsHeader(headers, _userContext);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		Gson gson = new GsonBuilder().create();
		// Sends the preferences held in the current context. The server's reply then replaces
		// them, LOGGED_IN is posted, and Success runs last.
		String data = gson.toJson(_userContext.UserPreferences);

		Post(url, headers, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {

				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							UserPreferences userprefs = gson.fromJson(result, UserPreferences.class);
							_userContext.UserPreferences = userprefs;

							_eventBus.post("LOGGED_IN");

							event.Success();
							return;

						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Same success and failure handling as SaveUserPreferences, but uses GET and posts no
	 * invalidation event.
	 */
	public void GetUserPreferences(final OnResult event) {

		String url = BASE_API_URL_SECURE + "userpreferences";

		ContentValues headers = new ContentValues();
		headers = BuildAsHeader(headers, _userContext);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		Request(url, headers, new OnDownloadComplete() {
			@Override
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							UserPreferences userprefs = gson.fromJson(result, UserPreferences.class);
							_userContext.UserPreferences = userprefs;

							_eventBus.post("LOGGED_IN");

							event.Success();
							return;

						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	public void StoreSkyClientID(String client_ID) {
		// Later requests pick up the new id through BuildAsHeader; requests already sent keep the
		// old one.
		Sky_ClientID = client_ID;
		_eventBus.post("Store_SkyClientId");
	}

	public boolean IsSkyExcluded(String channelTitle) {
		// For example, "sky news hd" matches "Sky News HD", but "Sky News HD+1" does not.
		for (String c : EXCLUDED_SKY_CHANNELS) {
			if (c.equalsIgnoreCase(channelTitle))
				return true;
		}
		return false;
	}

	/**
	 * The start time is formatted in the device's default time zone, unlike GetSchedule which uses
	 * UTC. When result is null, Failed gets an empty exception.
	 */
	public void Record(String PAID, Date from, final OnRecordResult event) {

		String url = BASE_API_URL_SECURE + "sky/record";

		// No locale or time zone is set, so both come from the device. The result has the shape
		// year-month-day then 24-hour time, separated by a space.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		SkyRemoteRecordParameters rparams = new SkyRemoteRecordParameters(sdf.format(from), PAID, true, "//discovertvapp");

		Gson gson = new GsonBuilder().create();
		String data = gson.toJson(rparams);

		ContentValues headers = new ContentValues();
		headers = BuildAsHeader(headers, _userContext);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		// Parsing here is not wrapped in try, unlike the user and catalogue calls.
		Post(url, headers, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (success && result != null) {
					Gson gson = new GsonBuilder().create();
					SkyRecordResult rresult = gson.fromJson(result, SkyRecordResult.class);
					event.Success(rresult);
				} else if (result != null) {
					Gson gson = new GsonBuilder().create();
					RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);
					event.Failed(ex);
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * A download sends no start time. As in Record, a null result calls Failed.
	 */
	public void Download(String PAID, final OnRecordResult event) {

		String url = BASE_API_URL_SECURE + "sky/download";
		// Built like Record's parameters, but with a null start time.
		SkyRemoteRecordParameters rparams = new SkyRemoteRecordParameters(null, PAID, true, "//discovertvapp");

		Gson gson = new GsonBuilder().create();
		String data = gson.toJson(rparams);

		ContentValues headers = new ContentValues();
		headers = BuildAsHeader(headers, _userContext);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		Post(url, headers, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (success && result != null) {
					Gson gson = new GsonBuilder().create();
					SkyRecordResult rresult = gson.fromJson(result, SkyRecordResult.class);
					event.Success(rresult);
				} else if (result != null) {
					Gson gson = new GsonBuilder().create();
					RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);
					event.Failed(ex);
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Unauthenticated GET, and the PAID goes into the query unencoded. A listener hears only of a
	 * positive answer, because no branch calls Failed.
	 */
	public void IsDownloadable(String PAID, final OnResult event) {

		String url = BASE_API_URL + "sky/IsDownloadable?paid=" + PAID;

		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null && success) {
					// A substring test on the raw body, so any response containing "true" anywhere
					// counts as downloadable.
					if (result.contains("true")) {
						event.Success();
					}
				}

			}
		});
	}

	/**
	 * Cached listings are invalidated before the request is sent, whatever its outcome.
	 */
	public void Login(String email, String password, final OnResult event) {

		_eventBus.post("Invalidate_Stored_Listings");

		String url = BASE_API_URL_SECURE + "user/logon";

		ContentValues params = new ContentValues();
		params.put("EmailAddress", email);
		params.put("Password", password);

		String data = "";
		try {
			// URLEncoder with "UTF-8" does not throw in practice. If it did, the empty data string
			// would be posted.
			data = getQuery(params);
		} catch (Exception ex) {
		}

		// No headers, so no cookie is sent and the body goes as form-encoded text.
		Post(url, null, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						if (success) {
							Gson gson = new GsonBuilder().create();
							UserContext userContext = gson.fromJson(result, UserContext.class);

							// The whole context is replaced by the server's, so earlier watchlist
							// ids and preferences are dropped.
							_userContext = userContext;
							_eventBus.post("LOGGED_IN");

							event.Success();
							return;
						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Success is reported only after a second request that saves default regions succeeds. If that
	 * save fails, Failed is called even though the account itself was created.
	 */
	public void Register(String firstname, String lastname, String email, String password, final OnResult event) {

		_eventBus.post("Invalidate_Stored_Listings");

		String url = BASE_API_URL_SECURE + "user/register";

		ContentValues params = new ContentValues();
		params.put("Forename", firstname);
		params.put("Surname", lastname);
		params.put("EmailAddress", email);
		params.put("Password", password);

		String data = "";
		try {
			data = getQuery(params);
		} catch (Exception ex) {
		}

		Post(url, null, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {

					try {
						if (success) {

							final Gson gson = new GsonBuilder().create();
							UserContext userContext = gson.fromJson(result, UserContext.class);

							_userContext = userContext;

							// Assumes the returned context includes a non-null UserPreferences
							// object. Otherwise this line throws, and the catch below reports an
							// empty failure.
							_userContext.UserPreferences.BbcRegion = DEFAULT_BBC_REGION;
							_userContext.UserPreferences.ItvRegion = DEFAULT_ITV_REGION;

							// SaveUserPreferences posts Invalidate_Stored_Listings again and then
							// LOGGED_IN on its own success; this callback then posts LOGGED_IN
							// once more before calling event.Success.
							SaveUserPreferences(new OnResult() {
								@Override
								public void Success() {
									_eventBus.post("LOGGED_IN");
									event.Success();
								}

								@Override
								public void Failed(RTServiceClientException ex) {
									event.Failed(ex);
								}
							});
							return;
						} else {
							final Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});

	}

	public void RegisterAnonymous(final OnResult event) {
		_eventBus.post("Invalidate_Stored_Listings");

		String url = BASE_API_URL_SECURE + "user/registeranonymous";
		// The generated id is sent as the member id; the server's returned context then becomes
		// the current one, as in Login.
		String id = AnonymousIdGenerator.GenerateID();

		ContentValues params = new ContentValues();
		params.put("MemberId", id);

		String data = "";
		try {
			data = getQuery(params);
		} catch (Exception ex) {
		}

		Post(url, null, data, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						if (success) {
							Gson gson = new GsonBuilder().create();
							UserContext userContext = gson.fromJson(result, UserContext.class);
							_userContext = userContext;

							_eventBus.post("LOGGED_IN");

							event.Success();
							return;
						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	public void ResetPassword(String email, final OnResult event) {

		// The address is passed through Uri.encode, so characters such as "+" and "@" are
		// percent-encoded.
		String url = BASE_API_URL_SECURE + "user/resetpassword?&emailaddress=" + Uri.encode(email);

		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						// The body of a successful response is ignored.
						if (success) {
							event.Success();
							return;
						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);

							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Unauthenticated GET; only the date part of startTime is sent, in the device's default time
	 * zone.
	 */
	public void GetDiscovery(Date startTime, final OnDiscoveryReceived event) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

		// dd/MMM/yyyy uses the English abbreviated month name, e.g. 31/Jan/2016. cacheBust2 holds
		// the same day as MM/dd/yyyy.
		String url = BASE_API_URL + "promotion/discoverycontent?when=" + sdf.format(startTime) + "&cacheBust2=" + sdf2.format(startTime);

		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							DiscoveryContent discoveryContent = gson.fromJson(result, DiscoveryContent.class);
							event.Success(discoveryContent);
							return;
						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);
							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Unauthenticated GET; the JSON must be a top-level array to parse into Platform[].
	 */
	public void GetPlatforms(final OnPlatformReceived event) {
		String url = BASE_API_URL + "platform/list";
		Log.d("DTV", url);
		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							Platform[] platforms = gson.fromJson(result, Platform[].class);
							event.Success(platforms);
							return;
						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);
							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	public void GetRegions(final OnRegionsReceived event) {
		// Unlike platforms and channels, regions parse into a single Regions object, not an array.
		String url = BASE_API_URL + "region/list";
		Log.d("DTV", url);
		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							Regions regions = gson.fromJson(result, Regions.class);
							event.Success(regions);
							return;
						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);
							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	public void GetChannels(String specialisation, String platform, String bbcregion, String itvregion, boolean allChannels, final OnChannelReceived event) {

		// specialisation is inserted without encoding, so it must already be URL-safe, while the
		// other three values go through Uri.encode. A null platform or region is passed to
		// Uri.encode.
		String url = BASE_API_URL + "channel/search/?specialisation=" + specialisation + "&allchannels=" + (allChannels ? "true" : "false") + "&platform=" + Uri.encode(platform) + "&bbcregion=" + Uri.encode(bbcregion) + "&itvregion=" + Uri.encode(itvregion);

		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null) {
					try {
						if (success) {

							Gson gson = new GsonBuilder().create();
							Channel[] channels = gson.fromJson(result, Channel[].class);
							event.Success(channels);
							return;
						} else {
							Gson gson = new GsonBuilder().create();
							RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);
							event.Failed(ex);
							return;
						}
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					event.Failed(new RTServiceClientException());
				}
			}
		});
	}

	/**
	 * Both bounds are sent in UTC. Success gets the listings after ScheduleCombiner.Combine has
	 * been run with the same channels array.
	 */
	public void GetSchedule(final Date startTime, final Date endTime, final Channel[] channels, final OnListingPeriodReceived event) {
		Log.d("DTV", "GetSchedule");
		DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		DateFormat df2 = new java.text.SimpleDateFormat("HH:mm:ss");
		df2.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The date and time come from two formatters joined by "T". For example, 18:30:00 on a
		// device at UTC+1 is sent as the same day's date followed by "T17:30:00".
		String start = df.format(startTime) + "T" + df2.format(startTime);
		String end = df.format(endTime) + "T" + df2.format(endTime);
		// Channel IDs separated by commas, inserted raw into the query.
		String chanl = strJoin(channels, ",");

		final String url = BASE_API_URL + "schedule/mobile/?starttime=" + start + "&endtime=" + end + "&channels=" + chanl;

		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				if (result != null && success) {
					Log.d("SCHEDULE", result);
					// An error status is reported as Failure, as is any exception from parsing or
					// from ScheduleCombiner.Combine, with the request url rather than a message.
					try {

						Gson gson = new GsonBuilder().create();
						ListingsPeriod listingsPeriod = gson.fromJson(result, ListingsPeriod.class);
						ScheduleCombiner.Combine(listingsPeriod, channels);
						event.Success(listingsPeriod);
					} catch (Exception ex) {
						event.Failure(url);
					}
				} else {
					event.Failure(url);
				}
			}
		});
	}

	public void GetEpisode(String eid, final OnEpisodeReceived event) {

		String url = BASE_API_URL + "episode/get?episodeId=" + eid;

		Request(url, null, new OnDownloadComplete() {
			public void OnComplete(String result, boolean success) {
				// On a network failure, result is null and Gson returns null for null input, so
				// Failed then gets an empty exception.
				if (success) {
					// A 2xx response with an empty body makes Gson return null, so Success can
					// receive a null episode.
					try {
						Gson gson = new GsonBuilder().create();
						Episode episode = gson.fromJson(result, Episode.class);
						event.Success(episode);
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				} else {
					try {
						Gson gson = new GsonBuilder().create();
						RTServiceClientException ex = gson.fromJson(result, RTServiceClientException.class);
						event.Failed(ex != null ? ex : new RTServiceClientException());
					} catch (Exception ex) {
						event.Failed(new RTServiceClientException());
					}
				}
			}
		});
	}

	/**
	 * Joins the ID fields with the separator; nothing is added before the first item. IDs 4, 7 and
	 * 9 with "," give "4,7,9", and an empty array gives "".
	 */
	public static String strJoin(Channel[] aArr, String sSep) {
		StringBuilder sbStr = new StringBuilder();
		for (int i = 0, il = aArr.length; i < il; i++) {
			if (i > 0)
				sbStr.append(sSep);
			sbStr.append(aArr[i].ID);
		}
		return sbStr.toString();
	}

	/**
	 * The only listener whose failure carries a String, the request URL, instead of an
	 * RTServiceClientException.
	 */
	public interface OnListingPeriodReceived {

		void Success(ListingsPeriod listingsPeriod);

		void Failure(String message);
	}

	public interface OnPlatformReceived {

		void Success(Platform[] platforms);

		void Failed(RTServiceClientException ex);
	}

	public interface OnRegionsReceived {
		void Success(Regions regions);

		void Failed(RTServiceClientException ex);
	}

	public interface OnChannelReceived {
		void Success(Channel[] channels);

		void Failed(RTServiceClientException ex);
	}

	public interface OnRecordResult {
		void Success(SkyRecordResult result);

		void Failed(RTServiceClientException ex);
	}

	public interface OnDiscoveryReceived {
		void Success(DiscoveryContent discoveryContent);

		void Failed(RTServiceClientException ex);
	}

	public interface OnEpisodeReceived {
		void Success(Episode episode);

		void Failed(RTServiceClientException ex);
	}

	/**
	 * Used by the user, watchlist and password calls. Failed may receive an exception with no
	 * fields set when there was no readable error body.
	 */
	public interface OnResult {
		void Success();

		void Failed(RTServiceClientException ex);
	}

	/////////////////////////
	// HTTP CLIENT METHODS //
	/////////////////////////

	public void Request(String url, ContentValues headers, OnDownloadComplete event) {
		// Each call needs its own task, because an AsyncTask can be executed only once. execute
		// must be called on the main thread, and the callback then runs there via onPostExecute.
		Log.d("DTV", url);
		DownloadTask task = new DownloadTask(headers, event);
		task.execute(url);
	}

	public void Post(String url, ContentValues headers, String data, OnDownloadComplete event) {
		// Runs like Request, but the URL is not logged; data is written as the UTF-8 request body.
		PostTask task = new PostTask(data, headers, event);
		task.execute(url);
	}

	/**
	 * Builds an x-www-form-urlencoded string. For example, {EmailAddress: "a b", Password: "x&y"}
	 * gives "EmailAddress=a+b&Password=x%26y". The pair order is whatever valueSet yields, not the
	 * order of the put calls.
	 */
	private String getQuery(ContentValues params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		Set<Map.Entry<String, Object>> s = params.valueSet();
		Iterator itr = s.iterator();

		while (itr.hasNext()) {
			Map.Entry me = (Map.Entry) itr.next();
			String key = me.getKey().toString();
			String value = me.getValue().toString();

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value, "UTF-8"));

		}
		return result.toString();
	}

	/**
	 * Performs one GET. Headers come from the ContentValues given at construction, and the outcome
	 * goes to the stored callback.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		private OnDownloadComplete completeEvent;
		/**
		 * Set during doInBackground and read in onPostExecute. It stays false if the request
		 * throws before a status code is read.
		 */
		private boolean Success;

		private ContentValues _headers;

		public DownloadTask(ContentValues headers, OnDownloadComplete onComplete) {
			_headers = headers;
			completeEvent = onComplete;
		}

		@Override
		protected String doInBackground(String... urls) {

			// Records the URL being fetched so a crash report shows the last request.
			Crashlytics.setString("URL", urls[0]);

			try {
				return downloadUrl(urls[0]);
			} catch (IOException e) {
				// Any IOException, including timeouts and unreachable hosts, becomes a null
				// result, which the callers treat as failure.
				return null;

			}
		}

		@Override
		protected void onPostExecute(String result) {
			completeEvent.OnComplete(result, Success);
		}

		/**
		 * Opens the connection, applies headers, picks the input or error stream by status, and
		 * reads it fully into one string. Any stream opened is closed in finally.
		 */
		private String downloadUrl(String myUrl) throws IOException {
			InputStream is = null;

			try {
				URL url = new URL(myUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// A read that stalls for 10 seconds, or a connect that takes 15 seconds, raises an
				// IOException, which doInBackground turns into null.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				if (_headers != null) {

					Set<Map.Entry<String, Object>> s = _headers.valueSet();

					Iterator itr = s.iterator();

					while (itr.hasNext()) {
						Map.Entry me = (Map.Entry) itr.next();
						String key = me.getKey().toString();
						String value = me.getValue().toString();
						// Request properties have to be set before connect, because the connection
						// refuses them once it is open.
						conn.setRequestProperty(key, value);
					}
				}

				// Starts the query
				conn.connect();

				int response = conn.getResponseCode();
				String contentAsString = null;
				// Any 2xx status counts as success, so 200, 201 and 204 all do.
				if (response >= 200 && response < 300) {
					Success = true;
					is = conn.getInputStream();

					if (is != null) {
						contentAsString = readStream(is);
					}

				} else {
					Success = false;

					is = conn.getErrorStream();

					// getErrorStream returns null when the server sent no error body, and then the
					// result is null with success false.
					if (is != null) {
						contentAsString = readStream(is);
					}
				}

				// Convert the InputStream into a string
				return contentAsString;

				// Makes sure that the InputStream is closed after the app is
				// finished using it.
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}

		/**
		 * Reads in the platform's default charset. Line breaks are dropped, so a body of
		 * "{\n\"a\":1\n}" comes back as "{\"a\":1}", which JSON parsing accepts. An IOException
		 * mid-read returns the text read so far.
		 */
		private String readStream(InputStream in) {
			BufferedReader reader = null;
			String text = "";
			try {
				reader = new BufferedReader(new InputStreamReader(in));
				String line = "";
				while ((line = reader.readLine()) != null) {
					text += line;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return text;
		}

	}

	/**
	 * Same as DownloadTask, but it writes _data as the request body and uses a narrower success
	 * test.
	 */
	private class PostTask extends AsyncTask<String, Void, String> {

		private String _data;
		private ContentValues _headers;

		private OnDownloadComplete completeEvent;
		private boolean Success;

		public PostTask(String data, ContentValues headers, OnDownloadComplete event) {
			_data = data;
			_headers = headers;
			completeEvent = event;
		}

		@Override
		protected String doInBackground(String... urls) {

			Crashlytics.setString("URL", urls[0]);

			try {
				return downloadUrl(urls[0]);
			} catch (IOException e) {
				return null;

			}
		}

		@Override
		protected void onPostExecute(String result) {
			completeEvent.OnComplete(result, Success);
		}

		private String downloadUrl(String myUrl) throws IOException {
			InputStream is = null;

			try {
				URL url = new URL(myUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				if (_headers != null) {

					Set<Map.Entry<String, Object>> s = _headers.valueSet();

					Iterator itr = s.iterator();

					while (itr.hasNext()) {
						Map.Entry me = (Map.Entry) itr.next();
						String key = me.getKey().toString();
						String value = me.getValue().toString();
						conn.setRequestProperty(key, value);
					}
				}

				// getOutputStream opens the connection, so all headers must already be set. The
				// connect call below is then ignored, because the connection is already open.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(_data);
				writer.flush();
				writer.close();
				os.close();

				// Starts the query
				conn.connect();

				int response = conn.getResponseCode();
				String contentAsString = null;
				// Only exactly 200 counts as success here, so a 201 or 204 reaches the callbacks
				// with success false, unlike a GET.
				if (response == HttpURLConnection.HTTP_OK) {
					Success = true;
					is = conn.getInputStream();

				} else {
					Success = false;
					is = conn.getErrorStream();
				}

				// The stream is read the same way on both paths, so an error body reaches the
				// callback for parsing into RTServiceClientException.
				if (is != null) {
					contentAsString = readStream(is);
				}

				return contentAsString;

				// Makes sure that the InputStream is closed after the app is
				// finished using it.
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}

		/**
		 * Same behaviour as DownloadTask's readStream: default charset, line breaks removed,
		 * partial text returned on an IOException.
		 */
		private String readStream(InputStream in) {
			BufferedReader reader = null;
			String text = "";
			try {
				reader = new BufferedReader(new InputStreamReader(in));
				String line = "";
				while ((line = reader.readLine()) != null) {
					text += line;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return text;
		}
	}
}
