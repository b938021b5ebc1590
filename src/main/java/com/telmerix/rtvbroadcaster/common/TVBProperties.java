/*
 * Static holder of app-wide session state. It keeps the server list parsed from a string-array
 * resource, tokens and user fields in memory with a SharedPreferences fallback, and the school's
 * categories with a database fallback. setProperty must run before getServerList,
 * getPrefrenceCredential(String) and getCategories(Context), which use the stored context or
 * database. The credential, expiry and user setters write memory only; here only setServer and
 * setSchool write preferences. onLogout clears the in-memory session, so later reads fall through
 * to the preferences.
 */
package com.telmerix.rtvbroadcaster.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.schools.School;
import com.telmerix.rtvbroadcaster.server.Server;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * App state shared by the screens: the servers, credentials, user detail and categories. Reads
 * look in memory first, then in the preferences named in TVBConst.
 */
public class TVBProperties {
	private static Context context;
	private static TVBDatabase database;
	private static ArrayList<Server> servers;
	private static HashMap<String, String> credentials = new HashMap<String, String>();
	private static Long expiredTime;
	private static HashMap<String, String> userDetail = new HashMap<String, String>();
	private static ArrayList<ArchiveCategoryObj> categories = new ArrayList<ArchiveCategoryObj>();
	private static boolean askedUpload = false;

	public static void setProperty(Context ctx, TVBDatabase tvbDatabase) {
		// The application context is kept, so this static field holds no activity alive.
		context = ctx.getApplicationContext();
		database = tvbDatabase;
	}

	// servers

	/**
	 * Each item of the server setting is "name|url|client id|client secret"; its index is the id.
	 */
	private static ArrayList<Server> servers(Context ctx) {
		// The list is parsed once, and later calls reuse it.
		if (servers == null) {
			servers = new ArrayList<Server>();
			String[] items = ctx.getResources().getStringArray(R.array.servers);
			for (int i = 0; i < items.length; i++) {
				// The bar is escaped because split takes a regex, and an item with fewer than four
				// parts throws. For "A|u|c|s" at index 0 the result is Server(0, "A", "u", "c",
				// "s").
				String[] part = items[i].split("\\|");
				servers.add(new Server(i, part[0], part[1], part[2], part[3]));
			}
		}
		return servers;
	}

	public static ArrayList<Server> getServerList() {
		// Marks the saved server as selected and clears the flag on the others, so the returned
		// shared list has exactly one selection.
		int selectedId = getServer(context).getId();
		for (Server server : servers(context)) {
			server.setSelected(server.getId() == selectedId);
		}
		return servers;
	}

	public static Server getServer(Context ctx) {
		// -1 is returned when nothing was saved; it matches no index, so the first server is used.
		int id = ctx.getSharedPreferences(TVBConst.PREFERENCE_SERVER, Context.MODE_PRIVATE).getInt(TVBConst.SERVER_ID, -1);
		for (Server server : servers(ctx)) {
			if (server.getId() == id)
				return server;
		}
		// The servers(ctx) call in the loop has already filled servers; a saved id beyond the list
		// also lands here.
		return servers.get(0);
	}

	public static void setServer(Server server, Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(TVBConst.PREFERENCE_SERVER, Context.MODE_PRIVATE).edit();
		editor.putInt(TVBConst.SERVER_ID, server.getId());
		// commit writes synchronously, so getServer sees the new id at once.
		editor.commit();
		TVBConst.setServer(server);
	}

	// credentials

	public static String getPrefrenceCredential(Context ctx, String key) {
		// Memory wins over the preferences, and a value stored with setPreferenceCredential is
		// never written to them here.
		String value = credentials.get(key);
		if (value == null) {
			// The default is "" rather than null, which isLogin relies on for its length check.
			value = ctx.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, Context.MODE_PRIVATE).getString(key, "");
		}
		return value;
	}

	public static String getPrefrenceCredential(String key) {
		return getPrefrenceCredential(context, key);
	}

	public static void setPreferenceCredential(String key, String value) {
		credentials.put(key, value);
	}

	public static long getExpiredTime(Context ctx) {
		// The preference value is returned but not cached, so each call reads it again until
		// setExpiredTime fills memory.
		if (expiredTime == null) {
			return ctx.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, Context.MODE_PRIVATE).getLong(TVBConst.EXPIRED_TIME, 0);
		}
		return expiredTime;
	}

	public static void setExpiredTime(long time) {
		expiredTime = time;
	}

	// user

	public static HashMap<String, String> getUserDetail() {
		return userDetail;
	}

	public static String getUserDetail(String key) {
		// Reads memory only; the Context overload falls back to the preferences.
		return userDetail.get(key);
	}

	public static String getUserDetail(Context ctx, String key) {
		String value = userDetail.get(key);
		if (value == null) {
			value = ctx.getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, Context.MODE_PRIVATE).getString(key, null);
		}
		return value;
	}

	public static void setUserDetail(String key, String value) {
		userDetail.put(key, value);
	}

	public static boolean isLogin(Context ctx) {
		return getPrefrenceCredential(ctx, TVBConst.ACCESS_TOKEN).length() > 0;
	}

	public static boolean isPrivateUser(Context ctx) {
		String groups = getUserDetail(ctx, TVBConst.USER_GROUPS);
		// groups is matched as a substring of the stored text, not split into ids.
		return isLogin(ctx) && groups != null && groups.contains(TVBConst.PRIVATE_GROUP_ID);
	}

	public static boolean isAskedUpload() {
		return askedUpload;
	}

	public static void isAskedUpload(boolean asked) {
		askedUpload = asked;
	}

	// categories

	public static void setCategories(ArrayList<ArchiveCategoryObj> list) {
		// The list is copied, so later changes to the caller's list do not reach this one.
		categories = new ArrayList<ArchiveCategoryObj>(list);
	}

	public static int getCategoriesCount() {
		return categories.size();
	}

	/**
	 * All categories of the stored school, read from the database when none are held.
	 */
	public static ArrayList<ArchiveCategoryObj> getCategories(Context ctx) {
		// The list is also empty after onLogout. The stored school id must parse as an int, or
		// this throws NumberFormatException.
		if (categories.isEmpty()) {
			setCategories(database.getAllCategoriesWithinSchool(Integer.parseInt(getSchool(ctx).getSchoolId())));
		}
		// A copy is returned, so callers cannot change the held list.
		return new ArrayList<ArchiveCategoryObj>(categories);
	}

	/**
	 * The categories of one type: "0" private, "1" public. Without any, the result is null unless
	 * allowEmpty is set.
	 */
	public static ArrayList<ArchiveCategoryObj> getCategories(boolean isPrivate, boolean allowEmpty) {
		ArrayList<ArchiveCategoryObj> result = new ArrayList<ArchiveCategoryObj>();
		String type = isPrivate ? "0" : "1";
		for (ArchiveCategoryObj category : categories) {
			if (type.equals(category.getType()))
				result.add(category);
		}
		// With only type "1" rows, getCategories(true, false) gives null and getCategories(true,
		// true) gives an empty list.
		return (result.isEmpty() && !allowEmpty) ? null : result;
	}

	// school

	public static void setSchool(Context ctx, School school) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, Context.MODE_PRIVATE).edit();
		editor.putString(TVBConst.SCHOOL_ID, school.getSchoolId());
		editor.putString(TVBConst.SCHOOL_NAME, school.getSchoolName());
		editor.putString(TVBConst.SCHOOL_DISPLAY_NAME, school.getSchoolDisplayName());
		editor.putString(TVBConst.SCHOOL_TIMEZONE, school.getSchoolTimezone());
		editor.commit();
	}

	public static School getSchool(Context ctx) {
		return Common.getSchool(ctx);
	}

	/**
	 * Forgets what memory holds of the session; the preferences are cleared by Common.onLogOut.
	 */
	public static void onLogout() {
		// The server list and askedUpload are kept.
		credentials.clear();
		expiredTime = null;
		userDetail.clear();
		categories.clear();
	}
}
