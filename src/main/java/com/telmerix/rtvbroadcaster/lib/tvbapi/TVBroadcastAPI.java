/*
 * Talks to the broadcasting server over HTTP with the Apache client and turns its JSON answers
 * into app objects. A single shared instance keeps the access and refresh tokens, the school id
 * used in list queries, and the last error text. Public calls build a path or form and go through
 * get or post to execute. They report failure by returning false or null, leaving the reason in
 * getErrorMessage. Calls block on the network, so they belong off the main thread.
 */
package com.telmerix.rtvbroadcaster.lib.tvbapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.FrontActivity;
import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.schools.School;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the broadcasting server's REST API. One instance is shared; it holds the tokens, the
 * school the lists are asked for and the text of the last error.
 */
public class TVBroadcastAPI {
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_MSG = "msg";
	/**
	 * Paths are appended to it as they stand, so it must end where a path can follow, such as with
	 * a slash.
	 */
	public static String URL_BASE;

	private static final String TAG = "TVBAPI";
	/**
	 * The total number of tries for a token request, the first one included.
	 */
	private static final int MAX_ATTEMPTS = 3;
	/**
	 * Created on the first getInstance and dropped by clearAPI, which also drops its tokens and
	 * school.
	 */
	private static TVBroadcastAPI instance;

	public enum FilterCategory {
		ALL
	}

	public enum PostRequestType {
		REQUEST_PASSWORD_GRANT, REQUEST_REFRESH_TOKEN
	}

	private String token = "";
	private String refreshToken = "";
	private long expiredTime;
	private String schoolId;
	/**
	 * Every failing call overwrites this and no successful call clears it, so it is meaningful
	 * only right after a failure.
	 */
	private String errorMessage = "";
	private Activity activity;
	/**
	 * onExpired acts only when this is true and an activity has been set.
	 */
	private boolean closeActivity = false;

	public static TVBroadcastAPI getInstance(Context context) {
		if (instance == null)
			instance = new TVBroadcastAPI();
		return instance;
	}

	public static void clearAPI() {
		instance = null;
	}

	public static void setUrl(String url) {
		URL_BASE = url;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token == null ? "" : token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken == null ? "" : refreshToken;
	}

	public long getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setCloseActivity(boolean closeActivity) {
		this.closeActivity = closeActivity;
	}

	// tokens

	/**
	 * REQUEST_PASSWORD_GRANT takes {username, password}; REQUEST_REFRESH_TOKEN uses the stored
	 * refresh token. A dropped connection is tried again until attempt reaches MAX_ATTEMPTS.
	 */
	public boolean doTokenRequest(int attempt, PostRequestType type, String... params) {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		if (type == PostRequestType.REQUEST_PASSWORD_GRANT) {
			form.add(new BasicNameValuePair("grant_type", "password"));
			form.add(new BasicNameValuePair("username", params[0]));
			form.add(new BasicNameValuePair("password", params[1]));
		} else {
			form.add(new BasicNameValuePair("grant_type", "refresh_token"));
			form.add(new BasicNameValuePair("refresh_token", refreshToken));
		}
		form.add(new BasicNameValuePair("client_id", TVBConst.CLIENT_ID));
		form.add(new BasicNameValuePair("client_secret", TVBConst.CLIENT_PASSWORD));

		try {
			// The token endpoint is posted without the Authorization header.
			JSONObject json = new JSONObject(post("oauth/token", form, false));
			token = json.getString("access_token");
			refreshToken = json.getString("refresh_token");
			// expires_in is in seconds, so 3600 gives the current time plus 3,600,000 ms.
			expiredTime = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
			return true;
		} catch (IOException e) {
			errorMessage = e.toString();
			// Only transport failures are retried; an ApiException means the server did answer.
			// With MAX_ATTEMPTS 3, attempts 0, 1 and 2 run, and the third failure returns false.
			if (attempt + 1 < MAX_ATTEMPTS && !(e instanceof ApiException))
				return doTokenRequest(attempt + 1, type, params);
		} catch (JSONException e) {
			// A malformed answer is not retried.
			errorMessage = e.toString();
		}
		return false;
	}

	/**
	 * A refused refresh leaves TVBConst.IS_EXPIRED in the error text.
	 */
	public boolean refreshToken() {
		boolean result = doTokenRequest(0, PostRequestType.REQUEST_REFRESH_TOKEN);
		// execute's error text reads like "400 invalid_grant: description", so the grant error is
		// found by substring.
		if (!result && errorMessage.contains("invalid_grant"))
			errorMessage = TVBConst.IS_EXPIRED + ": " + errorMessage;
		return result;
	}

	// user

	/**
	 * Stores the user detail in TVBConst.PREFERENCE_USER_DETAIL and in TVBProperties, and makes the
	 * user's school the one asked for.
	 */
	public boolean getUserDetail(Context ctx) {
		try {
			// Sent with the bearer token, so an expired token can trigger onExpired.
			JSONObject json = new JSONObject(get("user/detail", true));
			String[][] keys = { { TVBConst.USER_ID, "id" }, { TVBConst.USER_USERNAME, "username" },
					{ TVBConst.USER_FIRSTNAME, "firstname" }, { TVBConst.USER_LASTNAME, "lastname" },
					{ TVBConst.USER_EMAIL, "email" }, { TVBConst.USER_SCHOOL_ID, "school_id" },
					{ TVBConst.USER_GROUPS, "groups" } };
			SharedPreferences.Editor editor = ctx.getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, Context.MODE_PRIVATE).edit();
			for (String[] key : keys) {
				// A missing field throws before commit, so the preferences stay untouched while
				// the earlier fields are already in TVBProperties.
				String value = json.getString(key[1]);
				editor.putString(key[0], value);
				TVBProperties.setUserDetail(key[0], value);
			}
			editor.commit();
			// Later category and video requests ask for this school.
			schoolId = json.getString("school_id");
			return true;
		} catch (IOException e) {
			errorMessage = e.toString();
		} catch (JSONException e) {
			errorMessage = e.toString();
		}
		return false;
	}

	// schools and categories

	public ArrayList<School> getSchools() {
		try {
			// The school list is fetched without a token.
			JSONArray array = new JSONArray(get("schools", false));
			ArrayList<School> schools = new ArrayList<School>();
			for (int i = 0; i < array.length(); i++)
				schools.add(toSchool(array.getJSONObject(i)));
			return schools;
		} catch (Exception e) {
			// Any failure, whether JSON or transport, ends here and gives null.
			errorMessage = e.toString();
			return null;
		}
	}

	public School getSchool(String id) {
		try {
			return toSchool(new JSONObject(get("schools/" + encode(id), false)));
		} catch (Exception e) {
			errorMessage = e.toString();
			return null;
		}
	}

	private School toSchool(JSONObject json) throws JSONException {
		return new School(json.getString("id"), json.getString("name"), json.getString("display_name"), json.getString("timezone"));
	}

	/**
	 * The categories of the current school, public and private alike.
	 */
	public ArrayList<ArchiveCategoryObj> getCategories(FilterCategory filter) {
		try {
			// The filter is not part of the query, and a null schoolId goes out as an empty
			// parameter.
			JSONArray array = new JSONArray(get("categories?school_id=" + encode(schoolId), false));
			ArrayList<ArchiveCategoryObj> categories = new ArrayList<ArchiveCategoryObj>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				categories.add(new ArchiveCategoryObj(json.getString("id"), json.getString("name"), json.getString("type")));
			}
			return categories;
		} catch (Exception e) {
			errorMessage = e.toString();
			return null;
		}
	}

	// videos

	public ArrayList<VideoObj> getPublicVideo(String phrase, String category, String userId) {
		return getPublicVideo(phrase, category, userId, "0", "");
	}

	public ArrayList<VideoObj> getPublicVideo(String phrase, String category, String userId, int offset) {
		return getPublicVideo(phrase, category, userId, String.valueOf(offset), "");
	}

	public ArrayList<VideoObj> getPublicVideo(String phrase, String category, String userId, String offset, String limit) {
		return getVideo("videos/public", phrase, category, userId, offset, limit, false);
	}

	public ArrayList<VideoObj> getPrivateVideo(String phrase, String category, String userId) {
		return getPrivateVideo(phrase, category, userId, "0", "");
	}

	public ArrayList<VideoObj> getPrivateVideo(String phrase, String category, String userId, int offset) {
		return getPrivateVideo(phrase, category, userId, String.valueOf(offset), "");
	}

	public ArrayList<VideoObj> getPrivateVideo(String phrase, String category, String userId, String offset, String limit) {
		return getVideo("videos/private", phrase, category, userId, offset, limit, true);
	}

	/**
	 * An empty parameter filters nothing; an empty limit leaves the server's page size.
	 */
	private ArrayList<VideoObj> getVideo(String path, String phrase, String category, String userId, String offset, String limit, boolean auth) {
		try {
			// Every value is URL-encoded and null becomes empty, so the phrase "news day" goes out
			// as news+day.
			String query = "?school_id=" + encode(schoolId) + "&phrase=" + encode(phrase) + "&category_id=" + encode(category)
					+ "&user_id=" + encode(userId) + "&offset=" + encode(offset) + "&limit=" + encode(limit);
			JSONArray array = new JSONArray(get(path + query, auth));
			ArrayList<VideoObj> videos = new ArrayList<VideoObj>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// A row missing any of these fields fails the whole list, which then returns null.
				VideoObj video = new VideoObj(json.getString("title"), json.getString("category"), json.getString("category_id"),
						json.getString("duration"), json.getString("thumb_url"), json.getString("video_url"), json.getInt("is_private"));
				video.setId(json.getString("id"));
				videos.add(video);
			}
			return videos;
		} catch (Exception e) {
			errorMessage = e.toString();
			return null;
		}
	}

	// account

	public HashMap<String, String> registrations(String username, String password, String passwordConf, String firstname,
			String lastname, String email, String schoolId) {
		String[][] fields = { { "username", username }, { "password", password }, { "password_conf", passwordConf },
				{ "firstname", firstname }, { "lastname", lastname }, { "email", email }, { "school_id", schoolId } };
		return statusRequest("registrations", fields);
	}

	public HashMap<String, String> resetPassword(String username, String email) {
		return statusRequest("password/reset", new String[][] { { "username", username }, { "email", email } });
	}

	public HashMap<String, String> resendActivation(String username) {
		return statusRequest("registrations/resend", new String[][] { { "username", username } });
	}

	/**
	 * Posts the form and returns RESPONSE_STATUS and RESPONSE_MSG (a JSON text when msg is an
	 * object), or null when the call failed.
	 */
	private HashMap<String, String> statusRequest(String path, String[][] fields) {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		for (String[] field : fields)
			form.add(new BasicNameValuePair(field[0], field[1]));
		try {
			JSONObject json = new JSONObject(post(path, form, false));
			HashMap<String, String> result = new HashMap<String, String>();
			// status is required; without it the call returns null.
			result.put(RESPONSE_STATUS, json.getString(RESPONSE_STATUS));
			// A missing msg gives "", and a JSON object as msg comes back as its JSON text.
			result.put(RESPONSE_MSG, json.optString(RESPONSE_MSG, ""));
			return result;
		} catch (Exception e) {
			errorMessage = e.toString();
			return null;
		}
	}

	// transport

	/**
	 * A 4xx answer of the API, carrying its error code and description.
	 */
	private static class ApiException extends IOException {
		ApiException(String message) {
			super(message);
		}

		@Override
		public String toString() {
			// This returns the bare message without the class name, so errorMessage shows only the
			// status and the server's text.
			return getMessage();
		}
	}

	private String get(String path, boolean auth) throws IOException {
		return execute(new HttpGet(URL_BASE + path), auth);
	}

	private String post(String path, ArrayList<NameValuePair> form, boolean auth) throws IOException {
		HttpPost post = new HttpPost(URL_BASE + path);
		// Form fields are sent UTF-8 encoded; UnsupportedEncodingException is an IOException, so
		// it reaches the callers' handlers.
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return execute(post, auth);
	}

	/**
	 * Returns the body of a 2xx answer. An answer of TVBConst.EXPIRED_CODE with the isExpired error
	 * to a request that sent a token ends the session when closing is on.
	 */
	private String execute(HttpRequestBase request, boolean auth) throws IOException {
		// Only authenticated calls send the token.
		if (auth)
			request.setHeader("Authorization", "Bearer " + token);
		Log.d(TAG, request.getMethod() + " " + request.getURI().getPath());
		Crashlytics.log(Log.DEBUG, TAG, request.getMethod() + " " + request.getURI().getPath());
		// A new client is made per request and shut down in finally, so its connections are
		// released even when an exception escapes.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so that an error answer's JSON can go
			// into the message.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status >= 200 && status < 300)
				return body;
			// A body that is not JSON is used as the error text unchanged.
			String error = body;
			try {
				JSONObject json = new JSONObject(body);
				// optString gives "" for absent keys, so a body with only an error of
				// invalid_grant yields "invalid_grant: ".
				error = json.optString("error") + ": " + json.optString("error_description");
				// A guest sends no token and has no session to end.
				if (status == TVBConst.EXPIRED_CODE && TVBConst.IS_EXPIRED.equals(json.optString("error")) && token.length() > 0)
					onExpired();
			} catch (JSONException e) {
			}
			// Every non-2xx status ends here with text such as "401 error: description". The
			// exception is thrown even after onExpired has queued the logout.
			throw new ApiException(status + " " + error);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private void onExpired() {
		// Copied so the Runnable uses the activity registered at this moment.
		final Activity target = activity;
		if (!closeActivity || target == null)
			return;
		// runOnUiThread moves the logout and the FrontActivity start onto the main thread,
		// whatever thread the request ran on.
		target.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Common.onLogOut(target.getApplicationContext());
				Intent intent = new Intent(target, FrontActivity.class);
				intent.putExtra(TVBConst.EXPIRED_TOKEN, true);
				target.startActivity(intent);
				target.finish();
			}
		});
	}

	private static String encode(String value) throws IOException {
		// null encodes to "", so optional filters can be passed as null.
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
