/*
 * Exercises the archive video features under Robolectric: the portrait and full-screen players,
 * the pressed look of the header buttons, the DASH and SmoothStreaming manifest fetchers, the
 * archive list click handler and the upload-progress adaptor. Players are started from playIntent,
 * which points at a clip on the test API server. Playback state is driven through shadow
 * VideoViews and direct calls to the player's listener methods. Fetcher outcomes land in a Result
 * callback holder, and each fetch is waited on until it has a manifest or an error before
 * asserting.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionFetcher;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestFetcher;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.telmerix.rtvbroadcaster.archive.ArchiveListener;
import com.telmerix.rtvbroadcaster.archive.ArchivePlayerActivity;
import com.telmerix.rtvbroadcaster.archive.ArchivePlayerActivityFullScreen;
import com.telmerix.rtvbroadcaster.archive.ArchiveUploadVideoAdaptor;
import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.common.TVBConst;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerAndLibraryTest extends AppTestBase {
	/**
	 * Builds the extras both player activities read: the clip URL on the test server, a title and
	 * a duration string in HH:MM:SS form, so one intent shape serves the portrait and the
	 * full-screen player.
	 */
	private Intent playIntent(Class<?> player) {
		return new Intent(app, player).putExtra("videoUrl", api.baseUrl() + "media/clip1.mp4").putExtra("videoTitle", "Choir Concert")
				.putExtra("videoDuration", "00:00:04");
	}

	@Test
	public void portraitPlayerShowsTheHeaderAndGoesFullScreen() {
		ArchivePlayerActivity player = Robolectric.buildActivity(ArchivePlayerActivity.class, playIntent(ArchivePlayerActivity.class)).setup().get();
		assertEquals(app.getString(R.string.title_play_video), ((TextView) player.findViewById(R.id.tvb_header_title)).getText().toString());
		VideoView video = (VideoView) player.findViewById(R.id.archive_video_player_videoPlayer);
		assertEquals(api.baseUrl() + "media/clip1.mp4", shadowOf(video).getVideoURIString());
		assertEquals("Choir Concert", ((TextView) player.findViewById(R.id.archive_video_player_videoTitle)).getText().toString());
		assertEquals("00:00:04", ((TextView) player.findViewById(R.id.archive_video_player_videoDuration)).getText().toString());
		// the loading dialog goes when the video fails to load, or when the player is left first
		Dialog loading = ShadowDialog.getLatestDialog();
		// Simulates a load failure through the VideoView's registered error listener, which must
		// dismiss the loading dialog.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(loading.isShowing());
		// A second player destroyed right after setup covers leaving before the video loads; its
		// dialog is then the latest one created.
		Robolectric.buildActivity(ArchivePlayerActivity.class, playIntent(ArchivePlayerActivity.class)).setup().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Position 2000 ms is set before the full-screen button is pressed, so the started
		// activity must carry it over and its player must report the same 2000.
		video.seekTo(2000);
		player.findViewById(R.id.archive_video_player_btnFullScreen).performClick();
		Intent full = shadowOf(player).getNextStartedActivity();
		assertEquals(ArchivePlayerActivityFullScreen.class.getName(), full.getComponent().getClassName());
		ArchivePlayerActivityFullScreen fullScreen = Robolectric.buildActivity(ArchivePlayerActivityFullScreen.class, full).setup().get();
		VideoView fullVideo = (VideoView) fullScreen.findViewById(R.id.archive_video_player_fullscreen_videoView);
		assertEquals(api.baseUrl() + "media/clip1.mp4", shadowOf(fullVideo).getVideoURIString());
		assertEquals(2000, fullVideo.getCurrentPosition());
		assertEquals("Choir Concert", ((TextView) fullScreen.findViewById(R.id.archive_video_player_fullscreen_videoTitle)).getText().toString());
	}

	/**
	 * Sends one touch event at point (1, 1) with down time and event time both set to now, and
	 * returns whether the view consumed it.
	 */
	private static boolean touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void headerButtonsShowTheDarkIconWhilePressed() {
		ArchivePlayerActivity player = Robolectric.buildActivity(ArchivePlayerActivity.class, playIntent(ArchivePlayerActivity.class)).setup().get();
		Button events = (Button) player.findViewById(R.id.tvb_mainstyle_layout_btnEvents);
		Button upload = (Button) player.findViewById(R.id.tvb_mainstyle_layout_btnUpload);
		touch(events, MotionEvent.ACTION_DOWN);
		// On press the header button's background is rebuilt from the _dark icon, and on release
		// from the normal icon; the drawable's source resource id tells which one is showing.
		assertEquals(R.drawable.ic_action_event_dark, shadowOf(events.getBackground()).getCreatedFromResId());
		touch(events, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.ic_action_event, shadowOf(events.getBackground()).getCreatedFromResId());
		touch(upload, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.ic_action_upload_dark, shadowOf(upload.getBackground()).getCreatedFromResId());
		touch(upload, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.ic_action_upload, shadowOf(upload.getBackground()).getCreatedFromResId());
	}

	@Test
	public void fullScreenPlayerPausesResumesReplaysAndReportsErrors() {
		Intent intent = playIntent(ArchivePlayerActivityFullScreen.class);
		ActivityController<ArchivePlayerActivityFullScreen> controller = Robolectric.buildActivity(ArchivePlayerActivityFullScreen.class, intent).setup();
		ArchivePlayerActivityFullScreen player = controller.get();
		VideoView video = (VideoView) player.findViewById(R.id.archive_video_player_fullscreen_videoView);
		View play = player.findViewById(R.id.button_video_player_play);
		View replay = player.findViewById(R.id.button_video_player_replay);
		ProgressBar spinner = (ProgressBar) player.findViewById(R.id.video_player_progressbar);
		assertEquals(intent.getStringExtra("videoUrl"), shadowOf(video).getVideoURIString());
		assertEquals("Choir Concert", ((TextView) player.findViewById(R.id.archive_video_player_fullscreen_videoTitle)).getText().toString());

		// Seeking to 3000 and then pausing and resuming checks that the position survives the
		// lifecycle and that the play button is offered afterwards.
		video.seekTo(3000);
		controller.pause().resume();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(3000, video.getCurrentPosition());
		// Moving to 0 and then pressing play lands back on 3000, so play resumes from the position
		// saved at pause rather than from the VideoView's current one.
		video.seekTo(0);
		play.performClick();
		assertEquals(3000, video.getCurrentPosition());
		assertEquals(View.GONE, play.getVisibility());

		// On completion the saved position for this URL drops to 0, so a later open starts from
		// the beginning; replay then hides itself and shows the spinner while reloading.
		player.onCompletion(null);
		assertEquals(View.VISIBLE, replay.getVisibility());
		assertEquals(0, player.getMilisecond(intent.getStringExtra("videoUrl")));
		replay.performClick();
		assertEquals(View.GONE, replay.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());

		// Returning true marks the error as handled, and the player falls back to a stopped state:
		// a toast, the play button shown and the spinner hidden.
		assertTrue(player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEquals("Video error.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, spinner.getVisibility());
	}

	/** What a fetcher hands its callback. */
	private static class Result<T> implements ManifestFetcher.ManifestCallback<T> {
		/**
		 * The tests wait until either manifest or error is non-null and then assert on the one
		 * they expect.
		 */
		T manifest;
		Exception error;

		@Override
		public void onManifest(String contentId, T manifest) {
			this.manifest = manifest;
		}

		@Override
		public void onManifestError(String contentId, Exception e) {
			this.error = e;
		}
	}

	@Test
	public void manifestFetchersDeliverParsedManifestsOrTheError() throws Exception {
		Result<MediaPresentationDescription> dash = new Result<MediaPresentationDescription>();
		// execute is given the manifest URL and a content id; the failure cases below pass only
		// the URL.
		new MediaPresentationDescriptionFetcher(dash).execute(api.baseUrl() + "media/sample.mpd", "sample");
		waitFor(() -> dash.manifest != null || dash.error != null);
		// DASH gives its duration in milliseconds (4000 = 4 s) while SmoothStreaming below gives
		// microseconds (4000000 = 4 s), so both checks expect the same 4 s length.
		assertEquals(4000, dash.manifest.durationMs);
		// The list is compared in order, so clip2 must come before clip1.
		assertEquals(List.of(api.baseUrl() + "media/clip2.mp4", api.baseUrl() + "media/clip1.mp4"), dash.manifest.mediaUrls);

		Result<SmoothStreamingManifest> ss = new Result<SmoothStreamingManifest>();
		new SmoothStreamingManifestFetcher(ss).execute(api.baseUrl() + "media/sample.ism", "sample");
		waitFor(() -> ss.manifest != null || ss.error != null);
		assertEquals(4000000, ss.manifest.durationUs);
		// Stream URL templates keep their {bitrate} and {start time} placeholders unfilled.
		assertEquals(List.of("QualityLevels({bitrate})/Fragments(video={start time})"), ss.manifest.streamUrls);

		Result<MediaPresentationDescription> broken = new Result<MediaPresentationDescription>();
		// An image file fed to the DASH fetcher checks that unparsable content reaches
		// onManifestError as a ParserException and that no manifest is delivered.
		new MediaPresentationDescriptionFetcher(broken).execute(api.baseUrl() + "media/thumb1.png");
		waitFor(() -> broken.manifest != null || broken.error != null);
		assertTrue(broken.error instanceof ParserException);
		assertNull(broken.manifest);

		Result<SmoothStreamingManifest> badDuration = new Result<SmoothStreamingManifest>();
		// A SmoothStreaming manifest with an unusable duration must also end in ParserException
		// rather than yield a manifest.
		new SmoothStreamingManifestFetcher(badDuration).execute(api.baseUrl() + "media/bad-duration.ism");
		waitFor(() -> badDuration.manifest != null || badDuration.error != null);
		assertTrue(badDuration.error instanceof ParserException);
	}

	@Test
	public void archiveListenerOpensTheVideoAndTheUploadAdaptorShowsProgress() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<VideoObj> videos = new ArrayList<VideoObj>();
		videos.add(new VideoObj("Choir Concert", "Music", "6", "00:00:04", "", api.baseUrl() + "media/clip1.mp4"));
		// Clicking position 0 with a null parent and view must still launch an ACTION_VIEW intent
		// whose data is the first VideoObj's clip URL, the sixth constructor argument here.
		new ArchiveListener(activity, videos).onItemClick(null, null, 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(api.baseUrl() + "media/clip1.mp4"), view.getData());

		ArrayList<String[]> items = new ArrayList<String[]>();
		items.add(new String[] { "First upload" });
		items.add(new String[] { "Second upload" });
		ArchiveUploadVideoAdaptor adaptor = new ArchiveUploadVideoAdaptor(activity, items);
		ListView list = new ListView(activity);
		// a list scrolled back up binds the lower row first
		View second = adaptor.getView(1, null, list);
		View first = adaptor.getView(0, null, list);
		assertEquals("Second upload", ((TextView) second.findViewById(R.id.archive_upload_video_item_txt_title)).getText().toString());
		// updateProgress(1, 45) must reach only the row for position 1: its bar reads 45 and its
		// label "45%", while row 0, bound afterwards, stays at 0, so progress follows the position
		// rather than the last view bound.
		adaptor.updateProgress(1, 45);
		assertEquals(45, ((ProgressBar) second.findViewById(R.id.archive_upload_video_item_pb_upload)).getProgress());
		assertEquals("45%", ((TextView) second.findViewById(R.id.archive_upload_video_item_txt_upload)).getText().toString());
		assertEquals(0, ((ProgressBar) first.findViewById(R.id.archive_upload_video_item_pb_upload)).getProgress());
	}
}
