/*
 * Robolectric tests of the video archive in MainContainer: the public and private pages in the
 * pager, the category drawer, paging, search, playback, offline and pull-to-refresh states,
 * background refresh, school change, and logging in and out from the drawer. Data comes from the
 * local API server AppTestBase starts. The expected counts follow from what it returns: 14 public
 * videos for the first school in pages of 10, and 4 private videos for the teacher account.
 * Helpers reach each page's fragment through the pager adapter and read the ArchiveAdaptor behind
 * its list. waitFor covers every asynchronous load.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.telmerix.rtvbroadcaster.archive.ArchiveAdaptor;
import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.mediaplayer.FullPlayerActivity;
import com.telmerix.rtvbroadcaster.schools.School;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ArchiveTest extends AppTestBase {
	/** MainContainer as FrontActivity opens it once the load is done. */
	private MainContainer openMain() throws Exception {
		// Runs the FrontActivity load first so categories and data exist. It then waits until the
		// drawer and page 0 both have rows, so callers can assert at once.
		loaded();
		MainContainer main = Robolectric.buildActivity(MainContainer.class).setup().get();
		waitFor(() -> main.mDrawerList.getAdapter().getCount() > 0 && videos(main, 0).getCount() > 0);
		return main;
	}

	/**
	 * Flattens the drawer into its visible labels. Separator rows give their separator title, such
	 * as CATEGORIES or MORE, and every other row gives its title.
	 */
	private static List<String> drawer(MainContainer main) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < main.mDrawerList.getAdapter().getCount(); i++) {
			ArchiveCategoryObj row = (ArchiveCategoryObj) main.mDrawerList.getAdapter().getItem(i);
			rows.add(row.getSeparatorTitle() != null ? row.getSeparatorTitle() : row.getTitle());
		}
		return rows;
	}

	/** The page's view, found as MainContainer finds its fragments. */
	private static View page(MainContainer main, int index) {
		// Page 0 holds the public list. Page 1 holds the private list when the user has one.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		return ((MainArchiveFragment) pager.getAdapter().instantiateItem(pager, index)).getView();
	}

	private static ListView list(MainContainer main, int index) {
		return (ListView) page(main, index).findViewById(R.id.gv_video_list);
	}

	private static ArchiveAdaptor videos(MainContainer main, int index) {
		return (ArchiveAdaptor) list(main, index).getAdapter();
	}

	/**
	 * The label must appear in drawer(main), since indexOf returns -1 otherwise.
	 */
	private static void chooseInDrawer(MainContainer main, String title) {
		int row = drawer(main).indexOf(title);
		main.mDrawerList.performItemClick(null, row, row);
	}

	@Test
	public void privateUserGetsBothPagesAndTheBarSwitchesThem() throws Exception {
		loggedInAs("teacher", "teacher123");
		MainContainer main = openMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// A teacher gets two pages and the button bar. The private button switches to page 1,
		// whose list fills with 4 videos, the first titled Physics Exam Review.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvb_main_container_buttonBar).getVisibility());
		main.findViewById(R.id.custom_button_btnPrivateContainer).performClick();
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> videos(main, 1).getCount() == 4);
		assertEquals("Physics Exam Review", videos(main, 1).getItem(0).getTitle());

		// Each row binds the title, "Category: " plus the category, and the duration. The
		// thumbnail loads later, so the test waits until it becomes a BitmapDrawable.
		View row = list(main, 0).getChildAt(0);
		VideoObj first = videos(main, 0).getItem(0);
		assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.archive_video_item_txt_title)).getText().toString());
		assertEquals("Category: " + first.getCategory(), ((TextView) row.findViewById(R.id.archive_video_item_txt_Category)).getText().toString());
		assertEquals(first.getDuration(), ((TextView) row.findViewById(R.id.archive_video_item_txt_duration)).getText().toString());
		ImageView thumb = (ImageView) row.findViewById(R.id.archive_video_item_iv_thumb);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void guestAndPlainUserSeeThePublicPageOnly() throws Exception {
		// A guest gets a single public page, no button bar, 14 videos with isPrivate 0, and a Log
		// In row in the drawer. A logged-in student also gets only one page.
		guestOfNorthview();
		MainContainer guest = openMain();
		assertEquals(1, ((ViewPager) guest.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.GONE, guest.findViewById(R.id.tvb_main_container_buttonBar).getVisibility());
		assertEquals(14, videos(guest, 0).getCount());
		assertEquals(0, videos(guest, 0).getItem(0).getIsPrivate());
		assertTrue(drawer(guest).contains(app.getString(R.string.log_in)));

		loggedInAs("student", "student123");
		MainContainer student = openMain();
		assertEquals(1, ((ViewPager) student.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void drawerFiltersByCategoryAndMyUpload() throws Exception {
		loggedInAs("teacher", "teacher123");
		MainContainer main = openMain();
		// The drawer for a logged-in teacher: school categories under CATEGORIES, then MORE with
		// My Upload, Settings and Log Out.
		assertEquals(List.of("CATEGORIES", "All", "Sports", "School Events", "Science Club", "MORE", "My Upload", "Settings", "Log Out"),
				drawer(main));

		// Picking Sports filters page 0 to its 4 videos and puts the category in the action bar
		// title. All brings back 14, and My Upload lists 10 under its own title.
		chooseInDrawer(main, "Sports");
		waitFor(() -> videos(main, 0).getCount() == 4);
		for (int i = 0; i < 4; i++)
			assertEquals("Sports", videos(main, 0).getItem(i).getCategory());
		assertEquals("Sports", main.getActionBar().getTitle());

		chooseInDrawer(main, "All");
		waitFor(() -> videos(main, 0).getCount() == 14);

		chooseInDrawer(main, "My Upload");
		waitFor(() -> videos(main, 0).getCount() == 10 && "My Upload".equals(main.getActionBar().getTitle()));

		// a refresh that finds no server tries once more, then shows the "no data" view
		api.stop();
		// The refresh is started on the fragment directly. With the server down, the alert view
		// becomes visible.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		((MainArchiveFragment) pager.getAdapter().instantiateItem(pager, 0)).onRefreshStarted(null);
		waitFor(() -> page(main, 0).findViewById(R.id.activity_main_alertView).getVisibility() == View.VISIBLE);
	}

	@Test
	public void listLoadCutShortByLeavingStartsAgainOnReturn() throws Exception {
		// The swallowing executor keeps the list's first load from running while the activity is
		// created and stopped. After the executor is restored, restart and resume must start a
		// fresh load that reaches all 14 videos.
		guestOfNorthview();
		loaded();
		ShadowPausedAsyncTask.overrideExecutor(held -> {});
		ActivityController<MainContainer> controller = Robolectric.buildActivity(MainContainer.class).setup();
		controller.pause().stop();
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.restart().resume();
		waitFor(() -> videos(controller.get(), 0).getCount() == 14);
	}

	@Test
	public void drawerIsBuiltFromTheLocalDatabaseToo() throws Exception {
		// Categories are stored in the local database first, and the session is then cleared
		// except for the school id. Emptying the in-memory categories and stopping the server
		// leaves the database as the only source. Selecting page 0 rebuilds the drawer from it: 8
		// rows in the guest form, ending with Log In.
		guestOfNorthview();
		Common.onSetCategories(app, "1", TVBroadcastAPI.getInstance(app), TVBDatabase.getInstance(app).open(), TVBDatabaseTemp.getInstance(app).open());
		TVBProperties.onLogout();
		TVBProperties.setUserDetail(TVBConst.USER_SCHOOL_ID, "1");
		MainContainer main = openMain();
		TVBProperties.setCategories(new ArrayList<ArchiveCategoryObj>());
		api.stop();
		main.onPageSelected(0);
		waitFor(() -> drawer(main).size() == 8);
		assertEquals(List.of("CATEGORIES", "All", "Sports", "School Events", "Science Club", "MORE", "Settings", "Log In"), drawer(main));
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPage() throws Exception {
		// Only categories are loaded here, so page 0 fetches from the server. The first page holds
		// 10 rows and the adapter is not yet complete.
		guestOfNorthview();
		assertTrue(Common.onSetCategories(app, "1", TVBroadcastAPI.getInstance(app), TVBDatabase.getInstance(app).open(),
				TVBDatabaseTemp.getInstance(app).open()));
		MainContainer main = Robolectric.buildActivity(MainContainer.class).setup().get();
		waitFor(() -> videos(main, 0).getCount() == 10);
		assertFalse(videos(main, 0).isComplete());
		// Selecting the last row, index 9, fetches the next page, and 4 more rows arrive to make
		// 14. Selecting row 13 finds no further page and marks the adapter complete.
		list(main, 0).setSelection(9);
		waitFor(() -> videos(main, 0).getCount() == 14);
		list(main, 0).setSelection(13);
		waitFor(() -> videos(main, 0).isComplete());
		assertEquals(14, videos(main, 0).getCount());
		assertEquals("Basketball Final 2013", videos(main, 0).getItem(13).getTitle());
	}

	@Test
	public void searchListsMatchesUnderHeadersAndClosingBringsThePagesBack() throws Exception {
		loggedInAs("teacher", "teacher123");
		MainContainer main = openMain();
		// The search view is the action view of the options menu's search item. Calling
		// onViewAttachedToWindow directly puts the activity into search mode.
		SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.item_search).getActionView();
		assertEquals(app.getString(R.string.hint_search_video), search.getQueryHint().toString());
		search.setIconified(false);
		main.onViewAttachedToWindow(search);
		// Results are grouped under header rows that are VideoObj entries too. The "review" query
		// gives the Private header followed by its two matches.
		search.setQuery("review", true);
		waitFor(() -> main.findViewById(R.id.activity_search_video_lvVideo) != null
				&& ((ListView) main.findViewById(R.id.activity_search_video_lvVideo)).getAdapter().getCount() > 0);
		ListView results = (ListView) main.findViewById(R.id.activity_search_video_lvVideo);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getCount(); i++)
			titles.add(((VideoObj) results.getAdapter().getItem(i)).getTitle());
		assertEquals(List.of("Private", "Physics Exam Review", "Math Exam Review"), titles);

		// Each query builds a new result list, so the wait checks that the list instance changed.
		// The broad query returns more than one page, and its first "Load More" row sits at index
		// 11.
		search.setQuery("a", true);
		waitFor(() -> ((ListView) main.findViewById(R.id.activity_search_video_lvVideo)).getAdapter().getCount() > 0
				&& main.findViewById(R.id.activity_search_video_lvVideo) != results);
		ListView more = (ListView) main.findViewById(R.id.activity_search_video_lvVideo);
		int loadMore = -1;
		for (int i = 0; i < more.getAdapter().getCount(); i++)
			if ("Load More".equals(((VideoObj) more.getAdapter().getItem(i)).getTitle()) && loadMore < 0)
				loadMore = i;
		assertEquals(11, loadMore);
		// Tapping Load More fills from index 11 with the next results: Basketball Final 2013 takes
		// 11, and another Private header follows at 12.
		more.performItemClick(null, loadMore, loadMore);
		waitFor(() -> "Basketball Final 2013".equals(((VideoObj) more.getAdapter().getItem(11)).getTitle()));
		assertEquals("Private", ((VideoObj) more.getAdapter().getItem(12)).getTitle());

		// A query with no match shows the no-results text.
		search.setQuery("nothing like this", true);
		waitFor(() -> main.findViewById(R.id.activity_search_video_textInfo).getVisibility() == View.VISIBLE);
		TextView info = (TextView) main.findViewById(R.id.activity_search_video_textInfo);
		assertEquals(app.getString(R.string.no_results), info.getText().toString());

		// Detaching the search view leaves search: the content frame hides and the pager shows
		// again.
		main.onViewDetachedFromWindow(search);
		waitFor(() -> main.findViewById(R.id.content_frame).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
	}

	@Test
	public void searchShowsAVideoNamedLikeASectionAsAVideo() throws Exception {
		// This account has a video whose title reads like a section name. The result has two rows:
		// the header at 0 shows its separator, and row 1 still renders as a video item with its
		// title.
		loggedInAs("rteacher", "rteacher123");
		MainContainer main = openMain();
		SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.item_search).getActionView();
		search.setIconified(false);
		main.onViewAttachedToWindow(search);
		search.setQuery("speaking", true);
		waitFor(() -> main.findViewById(R.id.activity_search_video_lvVideo) != null
				&& ((ListView) main.findViewById(R.id.activity_search_video_lvVideo)).getAdapter().getCount() == 2);
		ListView results = (ListView) main.findViewById(R.id.activity_search_video_lvVideo);
		View header = results.getAdapter().getView(0, null, results);
		View video = results.getAdapter().getView(1, null, results);
		assertEquals(View.VISIBLE, header.findViewById(R.id.separator).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.archive_video_item_search_container).getVisibility());
		assertEquals("Public Speaking Finals", ((TextView) video.findViewById(R.id.archive_video_item_search_title)).getText().toString());
	}

	@Test
	public void tappedVideoPlaysFullScreenAndKeepsItsPosition() throws Exception {
		guestOfNorthview();
		MainContainer main = openMain();
		VideoObj video = videos(main, 0).getItem(0);
		// Tapping row 0 starts FullPlayerActivity with the source as the intent data
		// (media/clip2.mp4 on the server) and the title as an extra.
		list(main, 0).performItemClick(null, 0, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(FullPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(api.baseUrl() + "media/clip2.mp4", play.getDataString());
		assertEquals(video.getTitle(), play.getStringExtra(TVBConst.VIDEO_TITLE));

		// FullPlayerActivity copies that data into videoUrl before the player is built, so the
		// VideoView plays the same URI.
		ActivityController<FullPlayerActivity> player = Robolectric.buildActivity(FullPlayerActivity.class, play).setup();
		VideoView view = (VideoView) player.get().findViewById(R.id.archive_video_player_fullscreen_videoView);
		assertEquals(play.getDataString(), shadowOf(view).getVideoURIString());
		assertEquals(video.getTitle(), ((TextView) player.get().findViewById(R.id.archive_video_player_fullscreen_videoTitle)).getText().toString());
		// The seek to 1500 ms outlives back, stop and destroy. A new player for the same intent
		// resumes there with the play button visible.
		view.seekTo(1500);
		player.get().findViewById(R.id.button_back_video_player).performClick();
		assertTrue(player.get().isFinishing());
		player.pause().stop().destroy();

		FullPlayerActivity again = Robolectric.buildActivity(FullPlayerActivity.class, play).setup().get();
		assertEquals(1500, ((VideoView) again.findViewById(R.id.archive_video_player_fullscreen_videoView)).getCurrentPosition());
		assertEquals(View.VISIBLE, again.findViewById(R.id.button_video_player_play).getVisibility());
	}

	@Test
	public void offlineListShowsTheRefreshIconUntilTappedOnline() throws Exception {
		// Offline at creation, page 0 shows the refresh icon and its text in place of the list.
		// Tapping the icon once online loads all 14 videos, shows the list and hides the icon.
		guestOfNorthview();
		loaded();
		setOnline(false);
		MainContainer main = Robolectric.buildActivity(MainContainer.class).setup().get();
		View refresh = page(main, 0).findViewById(R.id.ic_refresh2);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(View.VISIBLE, page(main, 0).findViewById(R.id.refresh_text2).getVisibility());

		setOnline(true);
		refresh.performClick();
		waitFor(() -> videos(main, 0).getCount() == 14 && list(main, 0).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, refresh.getVisibility());
	}

	@Test
	public void pullingTheListDownRefetchesAndStores() throws Exception {
		guestOfNorthview();
		MainContainer main = openMain();
		TVBDatabase db = TVBDatabase.getInstance(app);
		// Records the newest stored update time. The 5 ms sleep lets refetched rows carry a
		// strictly later time, which the assert after the sync needs.
		long before = db.getVideoMaxUpdatedTime(1, false);
		Thread.sleep(5);
		View layout = page(main, 0).findViewById(R.id.ptr_layout);
		// a finger on the screen puts the window in touch mode
		Object root = ReflectionHelpers.callInstanceMethod(layout, "getViewRootImpl");
		ReflectionHelpers.callInstanceMethod(root, "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// A down at y=100 followed by a move to y=400 within 50 ms is a 300 px downward drag. It
		// starts the pull refresh and its sync-start toast.
		Runnable pull = () -> {
			long now = android.os.SystemClock.uptimeMillis();
			layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
			layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		};
		pull.run();
		assertEquals(app.getString(R.string.syn_start), ShadowToast.getTextOfLatestToast());
		waitFor(() -> app.getString(R.string.sync_complete).equals(ShadowToast.getTextOfLatestToast()));
		// After the sync the list still shows the first page of 10, and the stored maximum update
		// time has moved forward.
		assertEquals(10, videos(main, 0).getCount());
		assertTrue(db.getVideoMaxUpdatedTime(1, false) > before);
		// the refresh is complete, so the next pull starts another
		pull.run();
		assertEquals(app.getString(R.string.syn_start), ShadowToast.getTextOfLatestToast());
		waitFor(() -> app.getString(R.string.sync_complete).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void schoolChangeSeenOnThePrivatePageLeavesThePublicPagePublic() throws Exception {
		loggedInAs("teacher", "teacher123");
		ActivityController<MainContainer> controller = Robolectric.buildActivity(MainContainer.class);
		loaded();
		// loaded() runs between buildActivity and setup, so the load is done before onCreate.
		MainContainer main = controller.setup().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// The private page is selected before waiting, so both lists are loaded when the school
		// change comes back.
		waitFor(() -> videos(main, 0).getCount() == 14 && videos(main, 1).getCount() == 4);
		chooseInDrawer(main, app.getString(R.string.title_setting));
		Intent toSettings = shadowOf(main).getNextStartedActivity();
		// Pausing before the result and resuming after follows the order of a real return from
		// SettingsActivity. After the reload, page 0 must still hold the 14 public videos.
		controller.pause();
		shadowOf(main).receiveResult(toSettings, android.app.Activity.RESULT_OK, new Intent().putExtra("SCHOOLCHANGED", true));
		controller.resume();
		waitFor(() -> videos(main, 0).getCount() > 0 && videos(main, 1).getCount() > 0);
		assertEquals(14, videos(main, 0).getCount());
	}

	@Test
	public void guestChangesTheSchoolInSettings() throws Exception {
		guestOfNorthview();
		ActivityController<MainContainer> controller = Robolectric.buildActivity(MainContainer.class);
		loaded();
		MainContainer main = controller.setup().get();
		waitFor(() -> videos(main, 0).getCount() == 14);
		chooseInDrawer(main, app.getString(R.string.title_setting));
		Intent toSettings = shadowOf(main).getNextStartedActivity();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
		ListView rows = (ListView) settings.get().findViewById(R.id.activity_settings_listview);
		// Settings row 0 shows the current school's display name. Tapping it opens
		// ChooseSchoolActivity with CALLER "SETTING".
		assertEquals("Northview High School", ((com.telmerix.rtvbroadcaster.settings.Setting) rows.getAdapter().getItem(0)).getSettingValue());
		rows.performItemClick(null, 0, 0);
		Intent toChoose = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals("SETTING", toChoose.getStringExtra(TVBConst.CALLER));

		ChooseSchoolActivity choose = Robolectric.buildActivity(ChooseSchoolActivity.class, toChoose).setup().get();
		ListView schools = (ListView) choose.findViewById(R.id.choose_school_listSchool);
		waitFor(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 2);
		// Picking position 1 finishes the chooser. Its result goes to settings, which sets its own
		// result, and back through onKeyUp returns SCHOOLCHANGED true.
		schools.performItemClick(null, 1, 1);
		waitFor(() -> choose.isFinishing());
		shadowOf(settings.get()).receiveResult(toChoose, android.app.Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		waitFor(() -> shadowOf(settings.get()).getResultIntent() != null);
		settings.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(settings.get()).getResultIntent().getBooleanExtra("SCHOOLCHANGED", false));

		controller.pause();
		// MainContainer reloads for the new school: the drawer now lists Music and Drama, and page
		// 0 holds 9 videos, starting with Music Theory Basics.
		shadowOf(main).receiveResult(toSettings, android.app.Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
		controller.resume();
		waitFor(() -> drawer(main).contains("Music") && videos(main, 0).getCount() == 9);
		assertEquals(List.of("CATEGORIES", "All", "Music", "Drama", "MORE", "Settings", "Log In"), drawer(main));
		assertEquals("Music Theory Basics", videos(main, 0).getItem(0).getTitle());
	}

	@Test
	public void backgroundRefreshIsMovedIntoTheLists() throws Exception {
		guestOfNorthview();
		loaded();
		TVBDatabase db = TVBDatabase.getInstance(app);
		TVBDatabaseTemp temp = TVBDatabaseTemp.getInstance(app);
		// After this insert the local table holds one public video for school 1.
		db.insertVideo(TVBroadcastAPI.getInstance(app).getPublicVideo("", "", "", "0", "1"), 1, false);
		assertEquals(1, db.getCountVideo(1, "", false));
		Thread.sleep(5);

		// The service fills the temp database with 10 videos and 5 categories. It then schedules
		// its next run more than 59 minutes ahead.
		Robolectric.buildService(ResourceRetrieverService.class).create().startCommand(0, 1);
		waitFor(() -> temp.getCountVideoWithSchoolId(1, false) == 10 && temp.getCountCategoriesWithinSchool(1) == 5);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 59 * 60 * 1000);

		// Opening the list moves the temp rows into the main table. The count becomes 10, not 11,
		// so the single earlier row is not kept as an extra.
		MainContainer main = Robolectric.buildActivity(MainContainer.class).setup().get();
		waitFor(() -> videos(main, 0).getCount() == 10);
		assertEquals(10, db.getCountVideo(1, "", false));

		// Paging starts again from the server's first page; what the move stored is skipped.
		waitFor(() -> {
			// Each pass selects the current last row, which triggers the next page, until the
			// adapter reports complete.
			list(main, 0).setSelection(videos(main, 0).getCount() - 1);
			return videos(main, 0).isComplete();
		});
		// The set catches duplicates: 14 rows with 14 distinct titles.
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < videos(main, 0).getCount(); i++)
			titles.add(videos(main, 0).getItem(i).getTitle());
		assertEquals(14, videos(main, 0).getCount());
		assertEquals(14, titles.size());
	}

	@Test
	public void logOutClearsTheSessionAndShowsTheFrontScreen() throws Exception {
		// Log Out from the drawer finishes MainContainer, opens FrontActivity, ends the login
		// state and empties the stored username. The front screen then shows its log-in button.
		loggedInAs("student", "student123");
		MainContainer main = openMain();
		chooseInDrawer(main, app.getString(R.string.log_out));
		waitFor(() -> main.isFinishing());
		Intent front = shadowOf(main).getNextStartedActivity();
		assertEquals(FrontActivity.class.getName(), front.getComponent().getClassName());
		assertFalse(TVBProperties.isLogin(app));
		assertEquals("", app.getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, 0).getString(TVBConst.USER_USERNAME, ""));
		FrontActivity screen = Robolectric.buildActivity(FrontActivity.class, front).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_front_btnLogin).getVisibility());
	}

	@Test
	public void drawerLogInOpensTheLogInScreen() throws Exception {
		// For a guest, the drawer's Log In opens FrontActivity, which goes straight on to
		// LoginActivity.
		guestOfNorthview();
		MainContainer main = openMain();
		chooseInDrawer(main, app.getString(R.string.log_in));
		Intent front = shadowOf(main).getNextStartedActivity();
		FrontActivity screen = Robolectric.buildActivity(FrontActivity.class, front).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
