/*
 * Main screen: a pager with a public archive page, plus a private page for private users, a
 * category drawer and a search that swaps the pager for a fragment in a frame. A drawer click sets
 * the filter, user id and selected row, then pushes them to the current page's fragment through
 * filterVideoList. categoryListRetriver rebuilds the drawer rows off the UI thread and then clicks
 * row 1, the "All" row. A successful login result reloads the user and school, rebuilds pages,
 * menu and categories, then opens the upload screen.
 */
package com.telmerix.rtvbroadcaster;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryAdaptor;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.CustomButton;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.UploadUpdateListener;
import com.telmerix.rtvbroadcaster.schools.School;

import java.util.ArrayList;

public class MainContainer extends TVBActionBarActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, View.OnClickListener {
	private ArrayList<ArchiveCategoryObj> categories = new ArrayList<ArchiveCategoryObj>();
	/**
	 * isPrivate is true while page index 1 is shown; forceRefresh starts true so the first
	 * onResume loads categories, and isSchoolChanged is set from the settings result.
	 */
	private boolean isPrivate = false, isSchoolChanged = false, forceRefresh = true;
	/**
	 * publicId and privateId hold the last drawer row clicked on each page, so clicking that row
	 * again is ignored; selectedPositon is the current pager page index.
	 */
	private int selectedArchive = 0, publicId = 1, privateId = 0, selectedPositon;
	private int frame;
	/**
	 * userId is non-empty only while the "my upload" row is selected; archiveFilter holds a
	 * category id or the no-filter value.
	 */
	private String userId = "", currentCategoryTitle, archiveFilter = TVBConst.noCategoryFilterString;
	private ArchiveCategoryAdaptor archiveCategoryAdaptor;
	private FrameLayout mainFrame;
	private ViewPager viewPager;
	private CustomButton bottomBar;
	private RelativeLayout btnPublic, btnPrivate, barPublic, barPrivate;
	private PagerAdapter mAdapter;
	/**
	 * Holds the current search fragment so it can be cleared when the search view detaches.
	 */
	Fragment fragment = null;
	Bundle bundle = new Bundle();
	private String privateTitle, publicTitle, SETTING, LOGIN, LOGOUT, MORE, CATEGORIES;
	private boolean isGetAll = false;
	ImageView prevImageSelected, imageViewPublic, imageViewPrivate, imageViewUpload;
	public final static String TAG = "tvb";
	TextView prevTextSelected;
	/**
	 * Chooses the transition played in onPause.
	 */
	public boolean isPlayVideo;

	@Override
	protected void onPause() {
		super.onPause();
		if (isPlayVideo){
			overridePendingTransition(R.anim.grow_from_right, R.anim.abc_fade_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tvb_main_container);

		// Registers this activity with the API before checkCredential and the later background
		// calls use it.
		tvbAPI.setActivity(MainContainer.this);
		tvbAPI.setCloseActivity(true);
		
		currentCategoryTitle = getString(R.string.app_name);

		checkCredential();

		archiveCategoryAdaptor = new ArchiveCategoryAdaptor(MainContainer.this, categories, Color.WHITE);
		onSetDrawerNavigation(archiveCategoryAdaptor, MainContainer.this);

		frame = R.id.content_frame;

		// The upload prompt is shown once, then the stored flag is cleared.
		if (TVBProperties.isAskedUpload()){
			askUpload();
			TVBProperties.isAskedUpload(false);
		}

		mainFrame = (FrameLayout) findViewById(frame);
		viewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new PagerAdapter(getSupportFragmentManager());

		viewPager.setAdapter(mAdapter);

		bottomBar = (CustomButton) findViewById(R.id.tvb_main_container_buttonBar);

		btnPublic = (RelativeLayout) bottomBar.findViewById(R.id.custom_button_btnPublicContainer);
		btnPublic.setOnClickListener(this);
		
		btnPrivate = (RelativeLayout) bottomBar.findViewById(R.id.custom_button_btnPrivateContainer);
		btnPrivate.setOnClickListener(this);
		
		barPublic = (RelativeLayout) bottomBar.findViewById(R.id.custom_button_btnPublicContainerBar);
		barPrivate = (RelativeLayout) bottomBar.findViewById(R.id.custom_button_btnPrivateContainerBar);


		viewPager.setOnPageChangeListener(this);

		SETTING = getString(R.string.title_setting);
		LOGIN = getString(R.string.log_in);
		LOGOUT = getString(R.string.log_out);
		MORE = getString(R.string.more);
		CATEGORIES = getString(R.string.category);

		// Starts on the pager with the public bar highlighted and the filter on the "All" row
		// (position 1).
		showViewPager(true);
		onButtonStatus(0);
		resetArchiveSelected();
		
		privateTitle = getString(R.string.app_name);
		publicTitle = getString(R.string.app_name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Either flag reloads categories and refilters the page shown. The school flag is cleared
		// only after that reload.
		if (isSchoolChanged || forceRefresh) {
			forceRefresh = false;
			categoryListRetriver();
			filterVideoList(selectedPositon);
			
			if (isSchoolChanged)
				isSchoolChanged = false;
		}
		
		checkCredential();
	}

	@Override
	protected void onDestroy() {
		// Cancel notification
		Common.onCloseNotif(getApplicationContext(), TVBConst.NOTIFY_ID_UPLOAD);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing, so the screen keeps its state.
		moveTaskToBack(true);
	}

	public void checkCredential() {
		doRefreshToken();
	}

	private void categoryListRetriver() {
		new AsyncTask<Void, Void, Boolean>() {
			// Built off the UI thread and handed to the drawer's list in onPostExecute.
			private ArrayList<ArchiveCategoryObj> rows = new ArrayList<ArchiveCategoryObj>();

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = false;
				
				// Integer.parseInt throws if the school id is not numeric. Newer categories in the
				// temp database are moved into the local one; otherwise the local rows fill the
				// category cache only when it is empty.
				long updatedTimeInLocalDB = tvbDatabase.getCategoriesMaxUpdatedTime(Integer.parseInt(tvbAPI.getSchoolId()));
				long updatedTimeInTempDB = tvbDatabaseTemp.getCategoriesMaxUpdatedTime(Integer.parseInt(tvbAPI.getSchoolId()));
				
				if (updatedTimeInTempDB > updatedTimeInLocalDB) {
					tvbDatabase.moveCategoriesFromTempToLocal(Integer.parseInt(tvbAPI.getSchoolId()));
				} else {
					if (TVBProperties.getCategoriesCount() == 0) {
						ArrayList<ArchiveCategoryObj> storedCategories = tvbDatabase.getAllCategoriesWithinSchoolAndType(Integer.parseInt(tvbAPI.getSchoolId()), isPrivate);
						TVBProperties.setCategories(new ArrayList<ArchiveCategoryObj>(storedCategories));
					}
				}
				
				ArrayList<ArchiveCategoryObj> typeCategories = TVBProperties.getCategories(isPrivate, true); 

				// Row layout: 0 CATEGORIES header, 1 "All", the categories, MORE header, "My
				// upload" if logged in, Settings, then Login or Logout. With 3 categories and a
				// logged-in user that is rows 0 to 8, Logout at 8. If the categories are null,
				// rows stays empty and the drawer is cleared.
				if (typeCategories != null) {
					ArchiveCategoryObj header = new ArchiveCategoryObj(TVBConst.unableFilterString, null, null, CATEGORIES);
					ArchiveCategoryObj allRow = new ArchiveCategoryObj(TVBConst.noCategoryFilterString, "All", "-");
	
					rows.add(header);
					rows.add(allRow);
					
					rows.addAll(typeCategories);
	
					header = new ArchiveCategoryObj(TVBConst.unableFilterString, null, null, MORE);
					rows.add(header);
					
					if (isLogin) {
						rows.add(new ArchiveCategoryObj(TVBConst.categoryMyUploadString, getResources().getString(R.string.title_my_upload), "-"));
					}
					
					rows.add(new ArchiveCategoryObj(TVBConst.noCategoryFilterString, SETTING, "-", R.drawable.ic_action_settings));
	
					if (isLogin)
						rows.add(new ArchiveCategoryObj(TVBConst.noCategoryFilterString, LOGOUT, "-", R.drawable.ic_action_logout));
					else
						rows.add(new ArchiveCategoryObj(TVBConst.noCategoryFilterString, LOGIN, "-", R.drawable.ic_action_person));
	
					result = true;
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The shared list is replaced on the UI thread, and row 1 ("All") is clicked
				// whatever the result.
				categories.clear();
				categories.addAll(rows);
				archiveCategoryAdaptor.notifyDataSetChanged();
				
				drawerPerformItemClick(1, archiveCategoryAdaptor);
			}
		}.execute();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		userId = "";
		ArchiveCategoryObj category = archiveCategoryAdaptor.getItem(position);
		String title = getString(R.string.app_name);
		
		mDrawerLayout.closeDrawer(mDrawerList);
		
		// The drawer closes even when the click is a repeat of the same row and returns early.
		if (isPrivate) {
			if (privateId == position)
				return;
			else
				privateId = position;
		} else {
			if (publicId == position)
				return;
			else
				publicId = position;
		}

		// Special rows are matched by their localized titles, so a category whose title contains
		// one of these strings is treated as that action.
		if (category.getTitle().contains(LOGIN))
			Login();
		else if (category.getTitle().contains(LOGOUT))
			Logout();
		else if (category.getTitle().contains(SETTING))
			startActivityForResult(new Intent(MainContainer.this, SettingsActivity.class), SETTING_ID, R.anim.abc_fade_in, R.anim.abc_fade_out);
		else {
			if (category.getId().contains(TVBConst.noCategoryFilterString)) {
				resetArchiveSelected();
			} else if (category.getId().contains(TVBConst.categoryMyUploadString)) {
				userId = TVBProperties.getUserDetail(getApplicationContext(), TVBConst.USER_ID);
				title = category.getTitle();
				resetArchiveSelected();
				selectedArchive = position;
			} else {
				archiveFilter = getCategory(position).getId();
				selectedArchive = position;
				title = category.getTitle();
			}

			changeTitle(title);
			currentCategoryTitle = title;
			
			// The title is stored per page so onPageSelected can tell whether the page's last
			// selection still matches the current title.
			if (isPrivate)
				privateTitle = title;
			else
				publicTitle = title;
			
			filterVideoList(selectedPositon);
		}
    }
	
	public int getCurrentCategoryPosition() {
		return selectedArchive;
	}
	
	public String getCurrentCategoryTitle() {
		return currentCategoryTitle;
	}

	public ArchiveCategoryObj getCategory(int position) {
		return archiveCategoryAdaptor.getItem(position);
	}

	/**
	 * Row 1 is the "All" row in the list built by categoryListRetriver.
	 */
	private void resetArchiveSelected() {
		archiveFilter = TVBConst.noCategoryFilterString;
		selectedArchive = 1;
	}
	
	public boolean isPrivateUser() {
		return isPrivateUser;
	}
	
	private void askUpload(){
		onAskUploadResume();
	}
	
	public class PagerAdapter extends FragmentPagerAdapter {
	    public PagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public android.support.v4.app.Fragment getItem(int index) {	
	        // Each page gets a snapshot of the current filter state; index 1 is the private page.
	        Bundle bundle = new Bundle();
	        bundle.putBoolean(TVBConst.ARGUEMNT_IS_GET_ALL, isGetAll);
			bundle.putInt(TVBConst.ARGUMENT_SELECTED_ARCHIVE, selectedArchive);
			bundle.putString(TVBConst.ARGUMENT_ARCHIVE_FILTER, archiveFilter);
			bundle.putBoolean(TVBConst.ARGUMENT_FORCE_REFRESH, forceRefresh);
			bundle.putString(TVBConst.ARGUMENT_USER_ID, userId);
			bundle.putBoolean(TVBConst.ARGUMENT_IS_PRIVATE, (index == 1));

			android.support.v4.app.Fragment fragment = new MainArchiveFragment(MainContainer.this);
	        fragment.setArguments(bundle);
	        
	        return fragment;
	    }

	    @Override
		public int getCount() {
	        // Only private users get the second, private page.
	        return isPrivateUser ? 2 : 1;
	    }
	    
	    @Override
	    public CharSequence getPageTitle (int position) {
	    	return position == 0 ? getString(R.string.title_public_video) : getString(R.string.title_private_video);
	    }
	}
	
	@Override
	public void onPageSelected(int position) {
		// Switching pages changes isPrivate and reloads the drawer for that page type. Row 1 is
		// clicked again when that page's stored title does not contain the current title.
		selectedPositon = position;
		isPrivate = (position == 1);
		onButtonStatus(position);
		categoryListRetriver();
		
		if ((isPrivate && !privateTitle.contains(currentCategoryTitle)) || (!isPrivate && !publicTitle.contains(currentCategoryTitle)))
			drawerPerformItemClick(1, archiveCategoryAdaptor);
		
		changeTitle(getString(R.string.app_name));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	private void showViewPager(boolean status) {
		// True brings the pager back; false is used before search results are placed in the frame.
		// The bottom bar follows the same flag.
		if (status) {
			crossfade(viewPager, mainFrame);
		} else {
			crossfade(mainFrame, viewPager);
		}
		
		showButton(status);
	}	
	
	private void filterVideoList(int position) {
		filterVideoList(position, false);
	}
	
	private void filterVideoList(int position, boolean isForce) {
		// instantiateItem returns the page already held for that position or creates it; the
		// result is cast to MainArchiveFragment. The school id comes from the stored school.
		MainArchiveFragment frameSelected = (MainArchiveFragment) mAdapter.instantiateItem(viewPager, position);
		if (frameSelected != null) {
			frameSelected.UpdateFragment(userId, archiveFilter, isPrivate, TVBProperties.getSchool(getApplicationContext()).getSchoolId(), isForce);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void changeTitle(String title) {
		setTitle(title);
	}

	private void Login() {
		goToFrontPage(true, false);
	}

	private void Logout() {
		// When logged in, the service logout runs off the UI thread, then the login is cleared,
		// both databases are closed and the front page opens. Otherwise only the local logout and
		// navigation run.
		if (isLogin) {
			progressDialog = Common.showProgressDialog(MainContainer.this, getString(R.string.log_out));

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					if (mService != null) {
						mService.onLogout();
						
						Common.onCloseNotif(getApplicationContext(), TVBConst.NOTIFY_ID_UPLOAD);
					}
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					Common.onLogOut(getApplicationContext());
					
					tvbDatabase.close();
					tvbDatabaseTemp.close();
					
					goToFrontPage(false, false);
					progressDialog.dismiss();
				}
			}.execute();
		} else {
			Common.onLogOut(getApplicationContext());
			goToFrontPage(false, false);
		}
	}

	// When using the ActionBarDrawerToggle, it must be synced during onPostCreate()
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// All menu items are hidden while the drawer is open, and the title switches to the app
		// name.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		
		for (int i = 0; i < menu.size(); ++i)
			menu.getItem(i).setVisible(!drawerOpen);
		
		if (drawerOpen)
			changeTitle(getString(R.string.app_name));
		else
			changeTitle(currentCategoryTitle);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected int getMenu() {
		return isLogin ? R.menu.main_login_user : R.menu.main_general_user;
	}

	@Override
	protected boolean isActionBarShow() {
		return true;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.app_name);
	}
	
	@Override
	public void onViewDetachedFromWindow(View v) {
		// Restore state
		if (mainFrame.getVisibility() != View.GONE) {
			showViewPager(true);
			
			if (fragment != null)
				((SearchVideoFragment) fragment).clearVideo();
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		showViewPager(false);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A new search fragment replaces the old one; the local bundle shadows the field. It gets
		// isPrivateUser rather than the current page type.
		fragment = null;
		showViewPager(false);
		Bundle bundle = new Bundle();
		bundle.putBoolean(TVBConst.ARGUMENT_IS_PRIVATE, isPrivateUser);
		bundle.putString(TVBConst.ARGUMENT_ARCHIVE_FILTER, query);

		fragment = new SearchVideoFragment();
		fragment.setArguments(bundle);

		onSetFragment(fragment, frame, TAG);

		searchView.clearFocus();

		return true;
	}

	@Override
	protected boolean isEnableSearch() {
		return true;
	}

	@Override
	protected boolean isNoParentActivity() {
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_LOG_IN:
				if (resultCode == RESULT_OK) {
					progressDialog = Common.showProgressDialog(MainContainer.this, getString(R.string.loading));
					// isGetAll stays true while the login data loads, so pages built in that time
					// ask for everything; it is reset after success.
					isGetAll = true;
		
					new AsyncTask<Void, Void, School>() {
						@Override
						protected School doInBackground(Void... params) {
							School result = null;
		
							try {
								Log.d("tvb_login_process", "Get current user from API");
								Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get current user from API");
		
								tvbAPI.getUserDetail(MainContainer.this);
		
								SharedPreferences settings = getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, MODE_PRIVATE);
								String schoolId = settings.getString(TVBConst.USER_SCHOOL_ID, "");
		
								Log.d("tvb_login_process", "Get user school id " + schoolId);
								Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get user school id " + schoolId);
								Log.d("tvb_login_process", "Get school info for id " + schoolId);
								Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get school info for id " + schoolId);
		
								result = tvbAPI.getSchool(schoolId);
								// If loading the data fails, the school is discarded and the login
								// is treated as failed.
								boolean isLoaded = Common.onLoading(tvbAPI, tvbDatabase, tvbDatabaseTemp, getApplicationContext());
								
								if (!isLoaded)
									result = null;
							} catch (Exception e) {
								onError(e);
								result = null;
							}
		
							return result;
						}
		
						@Override
						protected void onPostExecute(School result) {
							// On success the user flags are refreshed before the adapter is
							// notified, so a private user gains the second page; page 0 is then
							// filtered, highlighted and shown.
							if (result != null) {
								resetArchiveSelected();
								
								TVBProperties.setSchool(getApplicationContext(), result);
								isPrivateUser = TVBProperties.isPrivateUser(getApplicationContext());
								isLogin = TVBProperties.isLogin(getApplicationContext());
		
								viewPager.getAdapter().notifyDataSetChanged();
								
								filterVideoList(0);
								onButtonStatus(0);
								showViewPager(true);
								
								menuId = getMenu();
								invalidateOptionsMenu();		
								categoryListRetriver();
								
								isGetAll = false;
								
								Intent intent = new Intent(getApplicationContext(), VideoUploadAcitivity.class);
								intent.putExtra("Login", true);
								// An expired-session result from the upload screen sends the user
								// to the front page.
								MainContainer.this.startActivityForResult(intent, REQUEST_CODE_UPLOAD);
							} else {
								// On failure the user is logged out and the API's school id is
								// restored from the school preferences.
								onError("Login failed. Please relogin.");
								Common.onLogOut(getApplicationContext(), false);
		
								SharedPreferences settings = getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE);
								tvbAPI.setSchoolId(settings.getString(TVBConst.SCHOOL_ID, ""));
							}
							// The task is already finished here, so cancel(true) has no work to
							// stop.
							cancel(true);
							progressDialog.dismiss();
						}
					}.execute();		
				}
				break;
				
			case SETTING_ID:
				if (resultCode == RESULT_OK) {
					// getExtras() must not be null on an OK result.
					isSchoolChanged = data.getExtras().getBoolean("SCHOOLCHANGED");
				}
				// The currently selected row is clicked again after settings return.
				mDrawerList.performItemClick(mDrawerLayout.getChildAt(0),
						selectedArchive, archiveCategoryAdaptor.getItemId(selectedArchive));
				
				break;
			
			case REQUEST_CODE_UPLOAD:
				if (resultCode == RESULT_EXPIRED)
					goToFrontPage(false, true);
				
				break;
			
			case REQUEST_CODE_UPLOAD_MANAGER:
				if (resultCode == RESULT_EXPIRED)
					goToFrontPage(false, true);
				
				break;
		}
		
		// After a school change the filter returns to "All", the categories are reloaded and row
		// selectedArchive (now 1) is clicked.
		if (isSchoolChanged) {
			resetArchiveSelected();
			categoryListRetriver();
			drawerPerformItemClick(selectedArchive, archiveCategoryAdaptor);
		}
	}
	
	@Override
	protected boolean isShowUploadManager() {
		return isLogin;
	}

	/**
	 * Wraps a fragment and attaches the bundle to it as arguments on construction.
	 */
	public class pagerFragment {
		android.support.v4.app.Fragment fragment;
		Bundle bundle;
		
		pagerFragment(android.support.v4.app.Fragment fragment, Bundle bundle) {
			this.fragment = fragment;
			this.bundle = bundle;
			
			this.fragment.setArguments(this.bundle);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		
		case R.id.custom_button_btnPublicContainer:
			// Changing the page calls onPageSelected, which updates the bars and categories.
			viewPager.setCurrentItem(0);
			break;
			
		case R.id.custom_button_btnPrivateContainer:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	
	private void onButtonStatus(int position) {
		// Position 1 highlights the private bar; any other value highlights the public one.
		if (position == 1) {
			barPublic.setBackgroundColor(Color.TRANSPARENT);
			barPrivate.setBackgroundColor(getColor(R.color.action_bar_color));
		}
		else {
			barPrivate.setBackgroundColor(Color.TRANSPARENT);
			barPublic.setBackgroundColor(getColor(R.color.action_bar_color));
		}
	}
	
	private void showButton(boolean flag) {
		// The bar shows only when the user is private and the pager is shown; for example, a
		// public user never sees it.
		bottomBar.setVisibility((!isPrivateUser || !flag) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected UploadUpdateListener getUploadListener() {
		return MainContainer.this;
	}
	
}
