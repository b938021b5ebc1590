package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBUploadResumable;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.schools.School;
import com.telmerix.rtvbroadcaster.server.Server;
import com.telmerix.rtvbroadcaster.upload.UploadManagerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;

/**
 * Each test starts as a fresh install: the app's singletons and the state it keeps in static
 * fields are dropped, since Robolectric keeps static fields from one test to the next. The API
 * server stand-in runs on a free port, and the app's server setting is pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected ApiServer api;
	protected TVBUploadResumable uploadService;
	protected final ByteArrayOutputStream apiConsole = new ByteArrayOutputStream();

	@Before
	public void freshInstall() throws Exception {
		clear(TVBDatabase.class, "instance");
		clear(TVBDatabaseTemp.class, "instance");
		clear(TVBProperties.class, "servers");
		TVBProperties.onLogout();
		TVBProperties.isAskedUpload(false);
		TVBroadcastAPI.clearAPI();
		UploadManagerActivity.IsRunning = false;
		TVBUploadResumable.videoQueue = null;
		app = RuntimeEnvironment.getApplication();
		api = new ApiServer(Paths.get("stubs", "apiserver"), 0, new PrintStream(apiConsole, true));
		api.start();
		TVBProperties.setProperty(app, TVBDatabase.getInstance(app));
		TVBProperties.getServerList().set(0, new Server(0, "Test server", api.baseUrl(), "tvb-android", "tvb-android-secret"));
		// as FrontActivity, the launcher, does at every start
		TVBProperties.setServer(TVBProperties.getServer(app), app);
		setOnline(true);
		// the host binds the screens to the upload service
		uploadService = Robolectric.buildService(TVBUploadResumable.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TVBUploadResumable.class), uploadService.onBind(null));
	}

	/**
	 * Online is a connected Wi-Fi network of 54 Mbps and no mobile one; offline is neither.
	 */
	protected void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
			ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(online && wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setLinkSpeed(54);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@After
	public void stopServer() {
		api.stop();
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * The state a log-in through the app leaves: tokens and user detail stored, the user's school
	 * chosen, first boot over.
	 */
	protected void loggedInAs(String username, String password) {
		TVBroadcastAPI tvbAPI = TVBroadcastAPI.getInstance(app);
		assertTrue(tvbAPI.doTokenRequest(0, TVBroadcastAPI.PostRequestType.REQUEST_PASSWORD_GRANT, username, password));
		Common.saveCredentialDataToSharedPreference(app, tvbAPI);
		assertTrue(tvbAPI.getUserDetail(app));
		TVBProperties.setSchool(app, tvbAPI.getSchool(tvbAPI.getSchoolId()));
		app.getSharedPreferences(TVBConst.PREFERENCE_APP, 0).edit().putBoolean(TVBConst.IS_FIRST_BOOT, false).commit();
	}

	/** A guest of school 1, as ChooseSchoolActivity leaves one. */
	protected void guestOfNorthview() {
		TVBProperties.setSchool(app, new School("1", "northview", "Northview High School", "Asia/Jakarta"));
		TVBProperties.setUserDetail(TVBConst.USER_SCHOOL_ID, "1");
		TVBroadcastAPI.getInstance(app).setSchoolId("1");
	}

	/** The load FrontActivity runs before it opens MainContainer. */
	protected void loaded() {
		assertTrue(Common.onLoading(TVBroadcastAPI.getInstance(app), TVBDatabase.getInstance(app).open(),
				TVBDatabaseTemp.getInstance(app).open(), app));
	}

	/** Stored credentials as a lapsed session leaves them: the expiry passed, a token replaced. */
	protected void lapsed(String key, String value) {
		app.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, 0).edit().putString(key, value).putLong(TVBConst.EXPIRED_TIME, 1).commit();
	}

	/**
	 * The text of the newest dialog built on the app's dialog_box layout.
	 */
	protected static String dialogText() {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		android.widget.TextView info = dialog == null ? null : (android.widget.TextView) dialog.findViewById(R.id.dialog_box_info);
		return info == null ? null : info.getText().toString();
	}

	/**
	 * Runs the main looper (where AsyncTask results and posted work land) until the condition
	 * holds, for up to 20 seconds.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
