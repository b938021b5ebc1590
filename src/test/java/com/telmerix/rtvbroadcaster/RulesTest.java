/*
 * Checks, mostly without the UI, the helper rules that loading and uploading rely on: which video
 * source is chosen, when the network and the stored credentials count, how the local database
 * filters and keeps cached rows, how an upload's status follows its offset, and what the API
 * client and the log-in screen do when the server cannot be reached. Every test works on the
 * shared app context from the base class.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.server.Server;
import com.telmerix.rtvbroadcaster.upload.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

/** The rules the jobs rest on, and their error paths. */
public class RulesTest extends AppTestBase {
	@Test
	public void sourcePriorityAndFallback() throws Exception {
		// The JSON overload ranks sources by key: dash beats hls and http, hls beats rtsp and
		// http, rtsp beats http, and an object with none of these keys gives the empty string.
		assertEquals("d", Common.getPrioritySource(new JSONObject("{\"http\":\"h\",\"dash\":\"d\",\"hls\":\"l\"}")));
		assertEquals("l", Common.getPrioritySource(new JSONObject("{\"http\":\"h\",\"rtsp\":\"r\",\"hls\":\"l\"}")));
		assertEquals("r", Common.getPrioritySource(new JSONObject("{\"http\":\"h\",\"rtsp\":\"r\"}")));
		assertEquals("", Common.getPrioritySource(new JSONObject("{\"ss\":\"s\"}")));

		// The string overload returns a map of type and uri; hls gives type "3" with the hls uri,
		// an object without a known key gives uri "none", and text that is not JSON gives type
		// "none" rather than throwing.
		HashMap<String, String> hls = Common.getPrioritySource("{\"hls\":\"x\",\"http\":\"y\"}", 0);
		assertEquals("3", hls.get("type"));
		assertEquals("x", hls.get("uri"));
		assertEquals("none", Common.getPrioritySource("{\"other\":\"x\"}", 0).get("uri"));
		assertEquals("none", Common.getPrioritySource("not json", 0).get("type"));
	}

	@Test
	public void connectionNeedsAFastEnoughNetwork() {
		assertTrue(Common.isConnect(app));
		// A Wi-Fi link speed of 1 makes isConnect false even while the device is online, so the
		// check also weighs link speed; going offline fails it as well.
		WifiInfo slow = ShadowWifiInfo.newInstance();
		shadowOf(slow).setLinkSpeed(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(slow);
		assertFalse(Common.isConnect(app));
		setOnline(false);
		assertFalse(Common.isConnect(app));
	}

	@Test
	public void credentialsCountOnlyUntilTheyExpire() {
		assertFalse(Common.haveCredential(app));
		assertFalse(TVBProperties.isLogin(app));
		loggedInAs("student", "student123");
		assertTrue(Common.haveCredential(app));
		assertFalse(Common.isExpired(app));
		assertFalse(TVBProperties.isPrivateUser(app));
		// Once the access token is marked lapsed, haveCredential turns false and isExpired turns
		// true, so a stored token only counts until its expiry.
		lapsed(TVBConst.ACCESS_TOKEN, "old");
		assertFalse(Common.haveCredential(app));
		assertTrue(Common.isExpired(app));

		// Logging out ends the login state but keeps the school preference, which still holds
		// school id "1".
		Common.onLogOut(app, false);
		assertFalse(TVBProperties.isLogin(app));
		assertEquals("1", app.getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, 0).getString(TVBConst.SCHOOL_ID, ""));
	}

	@Test
	public void databaseKeepsQuotedTextAndFiltersByCategoryAndTitle() {
		TVBDatabase db = TVBDatabase.getInstance(app).open();
		ArrayList<VideoObj> videos = new ArrayList<VideoObj>();
		videos.add(new VideoObj("Principal's Speech", "Events", "2", "1:00", "t", "{}"));
		videos.add(new VideoObj("Sports Day", "Sports", "1", "2:00", "t", "{}"));
		videos.get(0).setId("41");
		videos.get(1).setId("42");
		// Both videos go in under school 7 with the flag false, so filtering by "1" finds only the
		// video built with "1" as its third field, and asking with the flag true finds none.
		db.insertVideo(videos, 7, false);
		assertEquals(2, db.getCountVideo(7, "", false));
		assertEquals(1, db.getCountVideo(7, "1", false));
		assertEquals(0, db.getCountVideo(7, "", true));
		// The search term holds an apostrophe, so the quote must survive both the insert and the
		// title match.
		assertEquals("Principal's Speech", db.getVideoWithParams(7, false, "pal's", "").get(0).getTitle());
		assertTrue(db.containVideo("42"));
		// Inserting the same ids again through the other overload leaves the count at 2, so
		// repeated ids add no rows.
		db.insertVideo(videos, 7, "1", false, true);
		assertEquals(2, db.getCountVideo(7, "", false));
		assertTrue(db.checkDatabase());
		assertTrue(TVBDatabaseTemp.getInstance(app).open().checkDatabase());

		// categories stay when the temporary store has none to move in
		db.insertCategory(new ArrayList<ArchiveCategoryObj>(List.of(new ArchiveCategoryObj("3", "Sports", "1"))), 7);
		db.moveCategoriesFromTempToLocal(7);
		assertEquals(1, db.getCountCategoriesWithinSchool(7));

		// what was cached from another server stays out of its lists
		TVBProperties.getServerList().add(new Server(1, "Second server", "http://127.0.0.1:9/api/", "id", "secret"));
		// After switching to the second server the rows cached under school 7 no longer show, so
		// cached videos stay bound to the server they came from.
		TVBProperties.setServer(TVBProperties.getServerList().get(1), app);
		assertEquals(0, db.getVideoWithParams(7, false, "", "").size());
	}

	@Test
	public void finishedUploadStaysFinishedUntilDeleted() throws Exception {
		java.io.File file = java.io.File.createTempFile("clip", ".mp4");
		java.nio.file.Files.write(file.toPath(), new byte[400]);
		VideoInfo video = new VideoInfo("Clip", file.getPath(), "", 100, 1, 1, app);
		// An offset of 100 bytes into the 400-byte file gives 25 percent.
		assertEquals(25, video.getPercentage());
		assertEquals("mp4", video.getFileExt());
		video.setOffset(400);
		// With the offset at the file's full length, asking for pause still reports finish; only
		// cancelOrDelete replaces a finished status.
		video.setUploadStatus(Common.UploadStatus.pause);
		assertEquals(Common.UploadStatus.finish, video.getUploadStatus());
		video.setUploadStatus(Common.UploadStatus.cancelOrDelete);
		assertEquals(Common.UploadStatus.cancelOrDelete, video.getUploadStatus());
	}

	@Test
	public void unreachableServerGivesNoDataAndSaysConnection() throws Exception {
		// With the api fixture stopped, getSchools returns null with an error message about the
		// connection, and the password grant returns false.
		api.stop();
		TVBroadcastAPI tvbAPI = TVBroadcastAPI.getInstance(app);
		assertNull(tvbAPI.getSchools());
		assertTrue(tvbAPI.getErrorMessage().toLowerCase().contains("connect"));
		assertFalse(tvbAPI.doTokenRequest(0, TVBroadcastAPI.PostRequestType.REQUEST_PASSWORD_GRANT, "teacher", "teacher123"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.activity_login_username)).setText("teacher");
		((EditText) login.findViewById(R.id.activity_login_password)).setText("teacher123");
		// The no-connection text is awaited rather than asserted at once, because the dialog only
		// appears once the log-in request has ended.
		login.findViewById(R.id.activity_login_btnLogIn).performClick();
		waitFor(() -> app.getString(R.string.no_connection).equals(dialogText()));
	}
}
