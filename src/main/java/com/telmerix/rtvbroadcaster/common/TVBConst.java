/*
 * Collects the string keys, sentinel numbers and server connection settings shared across the app
 * in one static holder. Most values are non-final public statics, so any caller can reassign them.
 * The server fields start out null and are filled only by setServer, which also passes the same
 * URL on to TVBroadcastAPI. Code that reads the server values before that call sees null.
 */
package com.telmerix.rtvbroadcaster.common;

import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.server.Server;

public class TVBConst {

	// General
	public static String GLOBAL_VIEW_TITLE = "TVB";
	
	// SharedPreference
	public static String PREFERENCE_CREDENTIALS = "credentials";
	/**
	 * Each PREFERENCE_ constant is followed by the key names grouped under it. These keys sit
	 * under the credentials name.
	 */
	public static String ACCESS_TOKEN = "mAccessToken";
	public static String REFRESH_TOKEN = "mRefreshToken";
	public static String EXPIRED_TIME = "mExpires";
	
	public static String PREFERENCE_SCHOOL = "prefschool";
	public static String SCHOOL_ID = "schoolId";
	public static String SCHOOL_NAME = "schoolName";
	public static String SCHOOL_DISPLAY_NAME = "schoolDisplayName";
	public static String SCHOOL_TIMEZONE = "schoolTimezone";
	
	public static String PREFERENCE_USER_DETAIL = "userDetail";
	public static String USER_ID = "userUserId";
	public static String USER_USERNAME = "userUserName";
	public static String USER_FIRSTNAME = "userFirstName";
	public static String USER_LASTNAME = "userLastName";
	public static String USER_EMAIL = "userEmail";
	public static String USER_SCHOOL_ID = "userSchoolId";
	public static String USER_GROUPS = "userGroupId";
	
	public static String PREFERENCE_APP = "prefApp";
	public static String IS_FIRST_BOOT = "isFirstBoot";
	public static String IS_FROM_MAIN = "isFromMain";
	
	public static String PREFERENCE_SERVER = "prefServer";
	public static String SERVER_ID = "serverId";
	
	// Keys
	public static final String SETTING_LOGIN = "settingLogin";
	public static final String LOCAL_LOCATION = "local_location";
	public static final String TARGET_LOCATION = "target_location";
	public static final String NAME = "name";
	public static final String VIDEO_ID = "video_id";
	public static final String FILE_NAME = "fileName";
	public static final String EMAIL = "email";
	public static final String USER_NAME = "username";
	public static final String TYPE = "type";
	public static final String OFFSET = "offset";
	public static final String DURATION = "duration";
	public static final String VIDEO_URL = "video_url";
	public static final String STATUS = "status";
	public static final String UPDATE_AT = "update_at";
	public static final String EXPIRED_TOKEN = "isTokenMissing";
	public static final String SERVER = "server";
	public static final String TITLE = "title";
	public static final String THUMB_URL = "thumb_url";
	public static final String CATEGORY_ID = "category_id";
	public static final String CATEGORY = "category";
	public static final String ID = "id";
	
	public static String VIDEO_TITLE = "videoTitle";
	public static String PLAY_VIDEO = "playVideo";
	
	// Server
	public static String CLIENT_ID;
	public static String CLIENT_PASSWORD;
	public static String SERVER_URL;
	
	// Category filters
	public static int categoryMyUploadInt = -1;
	public static String categoryMyUploadString = "-1";
	public static String noCategoryFilterString = "-2";
	public static int noCategoryFilterInt = -2;
	public static String unableFilterString ="-3";
	/**
	 * Declared as CharSequence rather than String, so it can be passed straight to String.contains
	 * when checking a group list.
	 */
	public static final CharSequence PRIVATE_GROUP_ID = "3";

	/**
	 * A null server throws NullPointerException on the first getter, before any field is assigned.
	 * Otherwise all three statics and the API base URL are replaced together, from the same server
	 * object.
	 */
	public static void setServer(Server server) {
		SERVER_URL = server.getUrl();
		CLIENT_ID = server.getClientId();
		CLIENT_PASSWORD = server.getClientPassword();
		TVBroadcastAPI.setUrl(server.getUrl());
	}
	
	public static final int NOTIFY_ID_UPLOAD = 1;

	// settings
	public static String SETTING_TAG_SCHOOL = "school";
	public static String SETTING_TAG_ACCOUNT_SETTING = "accountSetting";
	public static String SETTING_TAG_LOGOUT = "logOut";
	
	// Broadcast intent Keys
	public static String CALLER = "caller";
	public static String CALLER_IS_SETTINGS = "settings";
	public static String CALLER_IS_MAIN_CONTAINER = "mainContainer";
	
	// Arguments Keys
    public static String ARGUMENT_IS_PRIVATE = "argumentIsPrivate";
    public static String ARGUMENT_SELECTED_ARCHIVE = "argumentSelectedArchive";
    public static String ARGUMENT_ARCHIVE_FILTER = "argumentArchiveFilter";
    public static String ARGUMENT_FORCE_REFRESH = "argumentForceRefresh";
    public static String ARGUMENT_USER_ID = "argumentUserId";
    public static String ARGUEMNT_IS_GET_ALL = "argumentIsGetAll";
    
    //extras
    public static String IS_EXPIRED ="isExpired";
    /**
     * Unlike most numbers here, this one is not final, so it can be reassigned at runtime.
     */
    public static int EXPIRED_CODE = 404;
    
    // json attributes
    public static final String IS_PUBLIC = "is_public";
    public static final String IS_PRIVATE = "is_private";
}
