/*
 * Exercises the video upload flow end to end under Robolectric: picking a file, checking the
 * input, queueing the upload in TVBDatabase and starting TVBUploadResumable, then letting the
 * bound service instance send the file to the api fixture, which publishes it. Helpers write
 * random video files into the external Movies folder, hand the picker's result back to the screen
 * and deliver the recorded service start by hand. Other tests resume a partial upload, drop the
 * connection or the session part way, pause mid-chunk, or put the upload manager's list through
 * play, pause and delete. Several tests end by comparing the published video's bytes with the
 * local file.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBUploadResumable;
import com.telmerix.rtvbroadcaster.lib.tvbapi.UploadUpdateListener;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.telmerix.rtvbroadcaster.server.Server;
import com.telmerix.rtvbroadcaster.upload.UploadManagerActivity;
import com.telmerix.rtvbroadcaster.upload.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UploadTest extends AppTestBase {
	/**
	 * Runs the base class's loaded step before building the upload screen, so every test that
	 * opens the screen through here starts from the same state.
	 */
	private VideoUploadAcitivity openUpload() throws Exception {
		loaded();
		return Robolectric.buildActivity(VideoUploadAcitivity.class).setup().get();
	}

	/**
	 * Writes size random bytes into the external Movies folder; seeding Random with the size gives
	 * the same content for the same size, and mkdirs does nothing harmful if the folder exists.
	 */
	private static File videoFile(String name, int size) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
		folder.mkdirs();
		File file = new File(folder, name);
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** The file picker, opened from the file name, hands back the file. */
	private static void pick(VideoUploadAcitivity upload, File file) {
		// The click starts the picker for a result, and receiveResult answers that very intent
		// with the path in the "file_path" extra, the same extra FilePickerActivity returns.
		upload.findViewById(R.id.activity_upload_video_fileName).performClick();
		shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("file_path", file.getAbsolutePath()));
	}

	/** The host runs the service the screen started: the bound instance gets the start. */
	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TVBUploadResumable.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service, so the start is delivered by hand to
		// uploadService with start id 1; the class check first makes sure it is the upload service
		// the screen asked for.
		uploadService.onStartCommand(started, 0, 1);
	}

	/** The stand-in serves the published video's source with the file's bytes. */
	private static void assertServesTheFile(VideoObj video, File file) throws Exception {
		// Picks the source the same way the app does, downloads it in full and compares it byte
		// for byte with the local file.
		InputStream in = new URL(Common.getPrioritySource(new org.json.JSONObject(video.getVideoUrl()))).openStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), bytes);
	}

	@Test
	public void uploadItemOpensTheScreenOrTheLogIn() throws Exception {
		guestOfNorthview();
		MainContainer guest = Robolectric.buildActivity(MainContainer.class).setup().get();
		// A guest who chooses upload is sent to the log-in first; once a successful log-in result
		// comes back, the container opens the upload screen with the "Login" extra set.
		shadowOf(guest).clickMenuItem(R.id.item_upload);
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

		loggedInAs("teacher", "teacher123");
		shadowOf(guest).receiveResult(new Intent(guest, LoginActivity.class), Activity.RESULT_OK, new Intent());
		waitFor(() -> shadowOf(guest).peekNextStartedActivity() != null);
		Intent toUpload = shadowOf(guest).getNextStartedActivity();
		assertEquals(VideoUploadAcitivity.class.getName(), toUpload.getComponent().getClassName());
		assertTrue(toUpload.getBooleanExtra("Login", false));

		VideoUploadAcitivity upload = Robolectric.buildActivity(VideoUploadAcitivity.class, toUpload).setup().get();
		Spinner categories = (Spinner) upload.findViewById(R.id.activity_upload_video_categorySpinner);
		assertEquals(5, categories.getCount());
		// Back finishes the upload screen without starting any other activity.
		upload.findViewById(R.id.tvb_mainstyle_layout_btnBack).performClick();
		assertTrue(upload.isFinishing());
		assertEquals(null, shadowOf(upload).getNextStartedActivity());
	}

	@Test
	public void filePickerBrowsesAndReturnsTheFile() throws Exception {
		loggedInAs("teacher", "teacher123");
		File file = videoFile("trip.mp4", 100);
		VideoUploadAcitivity upload = openUpload();
		upload.findViewById(R.id.activity_upload_video_fileName).performClick();
		Intent toPicker = shadowOf(upload).getNextStartedActivityForResult().intent;
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, toPicker).setup().get();
		ListView list = picker.getListView();
		// The picker lists folders with a trailing slash, and the loop finds the Movies folder's
		// row among them.
		int movies = -1;
		for (int i = 0; i < list.getCount(); i++)
			if ("Movies/".equals(list.getItemAtPosition(i)))
				movies = i;
		list.performItemClick(null, movies, movies);
		// Inside the folder row 0 is the ".." entry for going up, so row 1 holds the file.
		assertEquals("..", list.getItemAtPosition(0));
		list.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		assertEquals(file.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));

		// The picker's own result intent is fed back to the upload screen, which shows only the
		// file's name, not its path.
		shadowOf(upload).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("trip.mp4", ((TextView) upload.findViewById(R.id.activity_upload_video_fileName)).getText().toString());
	}

	@Test
	public void queueingChecksTheInputThenStartsTheService() throws Exception {
		loggedInAs("teacher", "teacher123");
		VideoUploadAcitivity upload = openUpload();
		// The checks run in order: a missing file is reported first, then a missing title, then a
		// file that is not mp4, and no row is queued until all of them pass.
		upload.findViewById(R.id.activity_upload_video_btnUpload).performClick();
		assertEquals("Select file to upload", dialogText());
		pick(upload, videoFile("notes.avi", 100));
		upload.findViewById(R.id.activity_upload_video_btnUpload).performClick();
		assertEquals("Insert video title", dialogText());
		((EditText) upload.findViewById(R.id.activity_upload_video_videoTitle)).setText("Notes");
		upload.findViewById(R.id.activity_upload_video_btnUpload).performClick();
		assertEquals("Can't upload video. Video must be in mp4 format.", dialogText());
		assertEquals(0, TVBDatabase.getInstance(app).getAllVideoUploadList().size());

		pick(upload, videoFile("trip.mp4", 100));
		((EditText) upload.findViewById(R.id.activity_upload_video_videoTitle)).setText("School trip");
		upload.findViewById(R.id.activity_upload_video_btnUpload).performClick();
		// Once the input passes, the screen shows the upload message, stores one queued row with
		// the entered title and asks for TVBUploadResumable to start.
		assertEquals(upload.getString(R.string.upload_message), dialogText());
		ArrayList<VideoInfo> queued = TVBDatabase.getInstance(app).getAllVideoUploadList();
		assertEquals(1, queued.size());
		assertEquals("School trip", queued.get(0).getTitle());
		assertEquals(TVBUploadResumable.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceUploadsInChunksAndTheServerPublishes() throws Exception {
		loggedInAs("teacher", "teacher123");
		// The size is 10 MiB plus 5000 bytes, 10490760 bytes in all, so the final byte match also
		// covers the bytes past the last whole mebibyte.
		File file = videoFile("concert.mp4", 10 * 1024 * 1024 + 5000);
		VideoUploadAcitivity upload = openUpload();
		pick(upload, file);
		((EditText) upload.findViewById(R.id.activity_upload_video_videoTitle)).setText("Spring concert");
		upload.findViewById(R.id.activity_upload_video_btnUpload).performClick();
		runStartedService();

		TVBDatabase db = TVBDatabase.getInstance(app);
		// The stored status is polled because the service uploads in the background; the first
		// notification must then read Done.
		waitFor(() -> db.getAllVideoUploadList().get(0).getUploadStatus() == Common.UploadStatus.finish);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification last = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Done", shadowOf(last).getContentTitle());

		// The first listed public video must be the new upload, with the entered title and the
		// file's exact bytes.
		ArrayList<VideoObj> mine = TVBroadcastAPI.getInstance(app).getPublicVideo("", "", "1");
		assertEquals("Spring concert", mine.get(0).getTitle());
		assertServesTheFile(mine.get(0), file);
	}

	/** An upload the server already holds the first bytes of, as an interrupted run leaves it. */
	private String startedUpload(File file, int bytes) throws Exception {
		// Does by hand what an interrupted run leaves behind: a POST with the total length,
		// extension and form fields creates the upload and returns its Location, then a PATCH at
		// offset 0 sends only the first bytes. The Location is returned so a VideoInfo can resume
		// from it.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(api.baseUrl() + "archive/upload");
		String token = TVBroadcastAPI.getInstance(app).getToken();
		post.setHeader("Authorization", "Bearer " + token);
		post.setHeader("Entity-Length", String.valueOf(file.length()));
		post.setHeader("X-File-Extension", "mp4");
		post.setEntity(MultipartEntityBuilder.create().addTextBody("video_title", "Sports day").addTextBody("video_category_id", "1")
				.addTextBody("is_public", "1").build());
		org.apache.http.HttpResponse created = client.execute(post);
		org.apache.http.util.EntityUtils.consume(created.getEntity());
		String location = created.getFirstHeader("Location").getValue();
		HttpPatch patch = new HttpPatch(location);
		patch.setHeader("Authorization", "Bearer " + token);
		patch.setHeader("Offset", "0");
		// copyOf cuts the file's bytes down to the first bytes, so with 120000 of 300000 the
		// server holds 40 percent of the file.
		patch.setEntity(new ByteArrayEntity(java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(file.toPath()), bytes)));
		assertEquals(200, client.execute(patch).getStatusLine().getStatusCode());
		client.getConnectionManager().shutdown();
		return location;
	}

	@Test
	public void interruptedUploadResumesFromTheServersOffset() throws Exception {
		loggedInAs("teacher", "teacher123");
		File file = videoFile("sports.mp4", 300000);
		// The VideoInfo below gets this Location with offset 0, so the service must ask the server
		// for its offset, 120000 here, instead of sending from the start.
		String location = startedUpload(file, 120000);
		VideoUploadAcitivity upload = openUpload();
		UploadManagerActivity manager = new UploadManagerActivity(upload);
		manager.addListVideo(new VideoInfo("Sports day", file.getAbsolutePath(), location, 0, 1, 1, app));
		runStartedService();

		TVBDatabase db = TVBDatabase.getInstance(app);
		waitFor(() -> db.getAllVideoUploadList().get(0).getUploadStatus() == Common.UploadStatus.finish);
		VideoObj published = TVBroadcastAPI.getInstance(app).getPublicVideo("Sports day", "", "1").get(0);
		// The published video's id is the last path segment of the Location the upload was created
		// at.
		assertTrue(location.endsWith("/" + published.getId()));
		assertServesTheFile(published, file);
	}

	/** Queues a 25 MB video and starts the service, which runs the step once the first chunk is in. */
	private VideoInfo uploadWithAStepAfterTheFirstChunk(String title, Runnable step) throws Exception {
		// At 25 MiB the file needs many requests, which leaves time for the step to act while the
		// upload is still going.
		File file = videoFile(title + ".mp4", 25 * 1024 * 1024);
		VideoInfo video = new VideoInfo(title, file.getAbsolutePath(), "", 0, 1, 1, app);
		new UploadManagerActivity(openUpload()).addListVideo(video);
		AtomicBoolean done = new AtomicBoolean();
		// The listener runs the step on the first progress report above zero; compareAndSet keeps
		// later reports from running it again, and done lets the caller wait until it has run.
		uploadService.setUploadListener(new UploadUpdateListener() {
			public void onProgressUpdate(VideoInfo video, int percentage) {
				if (percentage > 0 && done.compareAndSet(false, true))
					step.run();
			}

			public void onUpdateBgColor(VideoInfo video) {
			}

			public void onDeleteItem(VideoInfo video) {
			}

			public void onUploadFinish(boolean isExpired) {
			}
		});
		runStartedService();
		waitFor(done::get);
		return video;
	}

	@Test
	public void uploadGoesOnByItselfWhenTheConnectionComesBack() throws Exception {
		loggedInAs("teacher", "teacher123");
		// the connection drops once the first chunk is in
		VideoInfo video = uploadWithAStepAfterTheFirstChunk("Assembly", () -> setOnline(false));
		// The connection stays down for a second and then returns, and nothing else restarts the
		// upload, so the service must carry on by itself.
		Thread.sleep(1000);
		setOnline(true);

		TVBDatabase db = TVBDatabase.getInstance(app);
		waitFor(() -> db.getAllVideoUploadList().get(0).getUploadStatus() == Common.UploadStatus.finish);
		VideoObj published = TVBroadcastAPI.getInstance(app).getPublicVideo("Assembly", "", "1").get(0);
		assertServesTheFile(published, new File(video.getPath()));
	}

	@Test
	public void pauseInTheMiddleOfAChunkStopsTheUpload() throws Exception {
		loggedInAs("teacher", "teacher123");
		VideoInfo video = uploadWithAStepAfterTheFirstChunk("Lecture", () -> {
		});
		// Pausing by id while a chunk is being sent must stop the service's run and leave the
		// video in pause rather than finish.
		uploadService.onChangeStatus(new ArrayList<Integer>(List.of(video.getId())), Common.UploadStatus.pause);
		waitFor(() -> !uploadService.isRunning());
		assertEquals(Common.UploadStatus.pause, video.getUploadStatus());
	}

	@Test
	public void sessionLostPartWayEndsBothUploadThreads() throws Exception {
		loggedInAs("teacher", "teacher123");
		TVBroadcastAPI tvbAPI = TVBroadcastAPI.getInstance(app);
		uploadWithAStepAfterTheFirstChunk("Sermon", () -> {
			// A token and refresh token the server refuses, with the expiry set to 1, make the
			// next request need a refresh that then fails.
			tvbAPI.setToken("revoked");
			tvbAPI.setRefreshToken("unknown");
			tvbAPI.setExpiredTime(1);
		});
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The Expired Session notification shows the service saw the refused refresh; the patch
		// thread, read by reflection, must then end as well.
		waitFor(() -> "Expired Session".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle()));
		Thread patchThread = ReflectionHelpers.getField(uploadService, "patchThread");
		waitFor(() -> !patchThread.isAlive());
	}

	/** Carries each connection made to the port on to the stand-in, as a server back up would. */
	private ServerSocket relay(int port) throws Exception {
		// Listens on loopback at the given port with a backlog of 50 and forwards each accepted
		// connection to the api fixture's port; the loop ends when closing the relay makes accept
		// throw.
		ServerSocket relay = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		int target = new URL(api.baseUrl()).getPort();
		new Thread(() -> {
			try {
				while (true) {
					Socket in = relay.accept(), out = new Socket(InetAddress.getLoopbackAddress(), target);
					// One pipe per direction, each on its own thread, so neither direction blocks
					// the other.
					pipe(in, out);
					pipe(out, in);
				}
			} catch (java.io.IOException closed) {
			}
		}).start();
		return relay;
	}

	private static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				// transferTo copies until the source ends, then shutdownOutput passes that end on
				// while the other direction can still read.
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (java.io.IOException closed) {
			}
		}).start();
	}

	@Test
	public void uploadWaitsForAServerThatRefusesConnections() throws Exception {
		loggedInAs("teacher", "teacher123");
		File file = videoFile("debate.mp4", 3000);
		VideoUploadAcitivity upload = openUpload();
		new UploadManagerActivity(upload).addListVideo(new VideoInfo("Debate", file.getAbsolutePath(), "", 0, 1, 1, app));
		// Binding to port 0 and closing again picks a free port that nothing listens on, so the
		// service's requests there are refused.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		TVBProperties.setServer(new Server(0, "Test server", "http://127.0.0.1:" + port + "/api/", "tvb-android", "tvb-android-secret"), app);
		runStartedService();
		// some thousands of refused tries before the stand-in can be reached
		Thread.sleep(20000);
		// The port only starts answering after the wait, so the service must still be retrying at
		// that point.
		ServerSocket relay = relay(port);

		TVBDatabase db = TVBDatabase.getInstance(app);
		waitFor(() -> db.getAllVideoUploadList().get(0).getUploadStatus() == Common.UploadStatus.finish);
		VideoObj published = TVBroadcastAPI.getInstance(app).getPublicVideo("Debate", "", "1").get(0);
		relay.close();
		assertServesTheFile(published, file);
	}

	private VideoInfo stored(String title, Common.UploadStatus status, int offset) throws Exception {
		// Stores the upload row straight in TVBDatabase with the given status and offset on a
		// 2048-byte file, so 1024 reads as 50 percent; the returned id goes back on the VideoInfo
		// so lookups by id match.
		File file = videoFile(title + ".mp4", 2048);
		VideoInfo video = new VideoInfo(title, file.getAbsolutePath(), "", offset, 1, 1, app);
		video.setUploadStatus(status);
		video.setId(TVBDatabase.getInstance(app).insertUploadVideoList(video));
		return video;
	}

	private static String rowText(ListView list, int row, int id) {
		// getChildAt counts only the rows laid out on screen, which covers the short lists used
		// here.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void managerListsPausesQueuesAndDeletes() throws Exception {
		loggedInAs("teacher", "teacher123");
		TVBDatabase.getInstance(app).open();
		stored("Finished clip", Common.UploadStatus.finish, 2048);
		stored("Paused clip", Common.UploadStatus.pause, 1024);
		// The service's static queue is filled from the database, so the manager sees both stored
		// rows as the service would.
		TVBUploadResumable.videoQueue = new ArrayList<VideoInfo>(TVBDatabase.getInstance(app).getAllVideoUploadList());
		ActivityController<UploadManagerActivity> controller = Robolectric.buildActivity(UploadManagerActivity.class).setup();
		UploadManagerActivity manager = controller.get();
		SwipeListView list = (SwipeListView) manager.findViewById(R.id.video_list_upload);
		assertEquals(2, list.getChildCount());
		assertEquals("Finished clip", rowText(list, 0, R.id.video_upload_title));
		assertEquals("finish", rowText(list, 0, R.id.video_upload_progress_status));
		assertEquals("50%", rowText(list, 1, R.id.video_upload_percentage));
		assertEquals("idle", rowText(list, 1, R.id.video_upload_progress_status));
		assertEquals(Color.parseColor("#ffc891"), ((ColorDrawable) list.getChildAt(1).findViewById(R.id.front).getBackground()).getColor());
		// a progress report writes the amount, and the status stays
		manager.onProgressUpdate((VideoInfo) list.getItemAtPosition(1), 50);
		// 50 percent of 2048 bytes reads as "1 KB of 2 KB".
		assertEquals("1 KB of 2 KB", rowText(list, 1, R.id.video_upload_amount_uploaded));
		assertEquals("idle", rowText(list, 1, R.id.video_upload_progress_status));

		// Play queues the paused row: its status becomes waiting and a service start is requested.
		list.getChildAt(1).findViewById(R.id.video_upload_button_play).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(Common.UploadStatus.waiting, ((VideoInfo) list.getItemAtPosition(1)).getUploadStatus());

		// Pause sets the row back to pause and shows a toast about swiping to delete.
		list.getChildAt(1).findViewById(R.id.video_upload_button_pause).performClick();
		waitFor(() -> manager.getString(R.string.swipe_for_delete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Common.UploadStatus.pause, ((VideoInfo) list.getItemAtPosition(1)).getUploadStatus());

		// Delete on the finished row removes it from both the list and the database.
		list.getChildAt(0).findViewById(R.id.video_upload_button_delete).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, TVBDatabase.getInstance(app).getAllVideoUploadList().size());

		// offline, the started service runs but waits for the connection
		setOnline(false);
		runStartedService();
		// mBuilder becoming set shows the service has begun even though no upload can go on, and
		// IsRunning is set meanwhile.
		waitFor(() -> ReflectionHelpers.getField(uploadService, "mBuilder") != null);
		assertTrue(UploadManagerActivity.IsRunning);
		// openAnimate reveals the swiped row's confirm button; confirming removes the paused clip
		// from the list, the database and the service's static queue.
		list.openAnimate(0);
		list.getChildAt(0).findViewById(R.id.btn_delete_yes).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, TVBDatabase.getInstance(app).getAllVideoUploadList().size());
		for (VideoInfo queued : TVBUploadResumable.videoQueue)
			assertFalse("Paused clip".equals(queued.getTitle()));
		// back online, the service finds nothing left to upload and stops; the list is reloaded
		stored("Late clip", Common.UploadStatus.pause, 0);
		setOnline(true);
		waitFor(() -> !UploadManagerActivity.IsRunning && list.getAdapter().getCount() == 1);
		assertEquals("Late clip", ((VideoInfo) list.getItemAtPosition(0)).getTitle());
		list.openAnimate(0);
		list.getChildAt(0).findViewById(R.id.btn_delete_yes).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		// With every row deleted, a freshly built manager shows the no-video view.
		assertEquals(android.view.View.VISIBLE, Robolectric.buildActivity(UploadManagerActivity.class).setup().get()
				.findViewById(R.id.no_video).getVisibility());
	}

	@Test
	public void resumePromptOffersDismissViewAndResume() throws Exception {
		loggedInAs("teacher", "teacher123");
		TVBDatabase.getInstance(app).open();
		// A row left uploading at 1024 bytes, with the screen opened through the "Login" extra,
		// makes the upload screen offer Dismiss, View and Resume.
		stored("Half done", Common.UploadStatus.uploading, 1024);
		Intent afterLogIn = new Intent(app, VideoUploadAcitivity.class).putExtra("Login", true);
		loaded();

		Robolectric.buildActivity(VideoUploadAcitivity.class, afterLogIn).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dismiss", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("View", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Resume", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Dismiss closes the prompt and stores the upload as paused; idling the main looper runs
		// the posted click work first.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		assertEquals(Common.UploadStatus.pause, TVBDatabase.getInstance(app).getAllVideoUploadList().get(0).getUploadStatus());

		// With the row now paused, the next prompt hides Resume, and View opens
		// UploadManagerActivity.
		VideoUploadAcitivity upload = Robolectric.buildActivity(VideoUploadAcitivity.class, afterLogIn).setup().get();
		AlertDialog paused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(paused != prompt);
		assertEquals(android.view.View.GONE, paused.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		paused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UploadManagerActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());

		VideoInfo video = TVBDatabase.getInstance(app).getAllVideoUploadList().get(0);
		// Setting the row back to uploading brings Resume back, and pressing it starts
		// TVBUploadResumable.
		video.setUploadStatus(Common.UploadStatus.uploading);
		TVBDatabase.getInstance(app).updateVideoUploadList(video);
		Robolectric.buildActivity(VideoUploadAcitivity.class, afterLogIn).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TVBUploadResumable.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private VideoUploadAcitivity queue(File file, String title) throws Exception {
		// Opens the upload screen, picks the file, sets the title and taps upload, returning the
		// screen so the caller can watch it.
		VideoUploadAcitivity upload = openUpload();
		pick(upload, file);
		((EditText) upload.findViewById(R.id.activity_upload_video_videoTitle)).setText(title);
		upload.findViewById(R.id.activity_upload_video_btnUpload).performClick();
		return upload;
	}

	@Test
	public void expiredSessionIsRefreshedAndTheUploadGoesOn() throws Exception {
		loggedInAs("teacher", "teacher123");
		// With only the access token lapsed, the service must refresh it and still finish the
		// upload.
		lapsed(TVBConst.ACCESS_TOKEN, "stale");
		queue(videoFile("relay.mp4", 5000), "Relay race");
		runStartedService();
		waitFor(() -> TVBDatabase.getInstance(app).getAllVideoUploadList().get(0).getUploadStatus() == Common.UploadStatus.finish);
		assertEquals("Relay race", TVBroadcastAPI.getInstance(app).getPublicVideo("Relay", "", "1").get(0).getTitle());
	}

	@Test
	public void refusedRefreshPausesTheUploadAndLeavesTheScreen() throws Exception {
		loggedInAs("teacher", "teacher123");
		// The access token is replaced and the refresh token lapsed, so the refresh the service
		// tries is refused.
		app.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, 0).edit().putString(TVBConst.ACCESS_TOKEN, "stale").commit();
		lapsed(TVBConst.REFRESH_TOKEN, "unknown");
		VideoUploadAcitivity upload = queue(videoFile("relay.mp4", 5000), "Relay race");
		runStartedService();
		waitFor(() -> upload.isFinishing());
		// The screen then finishes with result code -99, the stored upload is paused and the
		// notification reports the expired session.
		assertEquals(-99, shadowOf(upload).getResultCode());
		assertEquals(Common.UploadStatus.pause, TVBDatabase.getInstance(app).getAllVideoUploadList().get(0).getUploadStatus());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Expired Session", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
	}
}
