/*
 * Base activity that the app's screens extend to get a shared action bar, search field,
 * upload-count badge, navigation drawer, error dialogs and a bound upload service. onCreate loads
 * the stored tokens into the API singleton, opens both databases, reads the login flags and builds
 * the action bar from subclass hooks. It also prepares the service connection, which onStart binds
 * and onStop unbinds only when getUploadListener returns non-null. isLogin is reread from stored
 * properties in onCreate, onStart and onResume, and a background credential check can also set it.
 * Every startActivity variant plays a transition animation right after the launch.
 */
package com.telmerix.rtvbroadcaster.actionBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.FrontActivity;
import com.telmerix.rtvbroadcaster.LoginActivity;
import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.VideoUploadAcitivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBUploadResumable;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.lib.tvbapi.UploadUpdateListener;
import com.telmerix.rtvbroadcaster.upload.UploadManagerActivity;
import com.telmerix.rtvbroadcaster.upload.VideoInfo;

public abstract class TVBActionBarActivity extends FragmentActivity implements SearchView.OnQueryTextListener,  View.OnAttachStateChangeListener, UploadUpdateListener{
	/**
	 * Request codes passed to startActivityForResult, so a subclass's onActivityResult can tell
	 * whether the login screen (1), the upload screen (3) or the upload manager (4) returned.
	 */
	protected final int REQUEST_CODE_LOG_IN = 1;
	protected final int SETTING_ID = 2;
	protected final int REQUEST_CODE_UPLOAD = 3;
	protected final int REQUEST_CODE_UPLOAD_MANAGER = 4;
	protected final int REQUEST_CODE_BROWSE = 5;
	protected final int RESULT_EXPIRED = -99;
	protected Context context;
	protected ActionBar actionBar;
	protected SearchView searchActionBarView;
	public ListView mDrawerList;
	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected SearchView searchView;
	protected int menuId;
	protected Button icon;
	protected TextView uploadNumber;
	protected ProgressDialog progressDialog;
	protected AsyncTask<Void, Void, Boolean> tokenRefresher;
	
	protected TVBroadcastAPI tvbAPI;
	protected TVBDatabase tvbDatabase;
	protected TVBDatabaseTemp tvbDatabaseTemp;
	
	/**
	 * When false, onBackPressed sends the whole task to the background instead of finishing this
	 * activity.
	 */
	protected boolean destroyActivity = true;
	/**
	 * Guard for doRefreshToken: it is true while a TokenRefresher is pending and cleared in
	 * onPostExecute, so only one refresh runs at a time.
	 */
	protected boolean isDirty = false;
	/**
	 * Mirrors the stored login state. onOptionsItemSelected uses it to choose between the upload
	 * and login screens, and onCheckCredential does nothing when it is false.
	 */
	protected boolean isLogin = false;
	protected boolean isPrivateUser = false;
	
	/**
	 * Runs onCheckCredential off the UI thread. On success it stores the API's credentials and
	 * marks the user logged in. isDirty is cleared whatever the result, so a later doRefreshToken
	 * call can start a new check.
	 */
	private class TokenRefresher extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			return onCheckCredential();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				Common.saveCredentialDataToSharedPreference(getApplicationContext(), tvbAPI);
				isLogin = true;
			}
			isDirty = false;
		}
	}
	
	/**
	 * Two calls in a row launch one task, because the first sets isDirty to true before it
	 * executes the refresher.
	 */
	protected void doRefreshToken(){
		if(isDirty == false){
			isDirty = true;
			tokenRefresher = new TokenRefresher();
			tokenRefresher.execute();
		}
	}
	

	@Override
	public void finish() {
		// Cancelling a running refresh means AsyncTask calls onCancelled instead of onPostExecute,
		// so the result is not applied after the activity finishes; passing true also interrupts
		// the worker thread.
		if(tokenRefresher != null && tokenRefresher.getStatus() == AsyncTask.Status.RUNNING){
			tokenRefresher.cancel(true);
		}
	    super.finish();
	}
	
	/**
	 * mBound is set once onServiceConnected has attached mService; onStart reads it to drop an
	 * earlier binding before binding again.
	 */
	protected boolean mBound = false;
	protected Intent intentBinding;
	protected ServiceConnection mConnection;
	protected TVBUploadResumable mService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set, so this runs before
		// subclasses call setContentView after super.onCreate returns.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		Crashlytics.start(this);
		
		// The API singleton starts with the last saved access token, refresh token and expiry
		// time.
		tvbAPI = TVBroadcastAPI.getInstance(getApplicationContext());
		tvbAPI.setToken(TVBProperties.getPrefrenceCredential(getApplicationContext(), TVBConst.ACCESS_TOKEN));
		tvbAPI.setRefreshToken(TVBProperties.getPrefrenceCredential(getApplicationContext(), TVBConst.REFRESH_TOKEN));
		tvbAPI.setExpiredTime(TVBProperties.getExpiredTime(TVBActionBarActivity.this));

		tvbDatabase = TVBDatabase.getInstance(getApplicationContext());
		tvbDatabaseTemp = TVBDatabaseTemp.getInstance(getApplicationContext());
		// Both databases are opened here. tvbDatabase is then handed to TVBProperties, and
		// onChangeButtonLabel reads it later for the badge count.
		tvbDatabase.open();
		tvbDatabaseTemp.open();
		
		TVBProperties.setProperty(getApplicationContext(), tvbDatabase);

		setPrefrence();
		actionBarSetting();

		// getMenu runs while the subclass's onCreate is still inside super.onCreate, so it should
		// return a fixed resource id rather than depend on fields the subclass sets afterwards.
		menuId = getMenu();
		context = this;
		
		mConnection = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// The binder is cast and the listener attached only when the subclass supplies
				// one; otherwise mService and mBound are left as they are.
				if(getUploadListener() != null){
					TVBUploadResumable.LocalBinder binder = (TVBUploadResumable.LocalBinder) service;
					mService = null;
					mService = binder.getService();     
					mService.setUploadListener(getUploadListener());
					mBound = true;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				if(getUploadListener() != null){
					mBound = false;
				}
			}
			
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}

	private void actionBarSetting(){
		// 1. getCurrent actionBar
		actionBar = getActionBar();

		// 2. set action bar title
		actionBar.setTitle(getActionBarTitle());

		// 3. Show BackNavigation(cancel)'s home button
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Each subclass decides through isActionBarShow whether its screen shows the bar at all.
		if(isActionBarShow())
			actionBar.show();
		else
			actionBar.hide();
	}

	/**
	 * Fades showView in and hideView out, both over 200 ms. hideView becomes GONE when showView's
	 * animation ends. setListener(null) clears any listener left on hideView's animator from an
	 * earlier crossfade.
	 */
	public void crossfade(final View showView, final View hideView) {
		int mShortAnimationDuration = 200;
		// Set the content view to 0% opacity but visible, so that it is visible
		// (but fully transparent) during the animation.
		showView.setAlpha(0f);
		showView.setVisibility(View.VISIBLE);

		// Animate the content view to 100% opacity.
		showView.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				hideView.setVisibility(View.GONE);
			}
		});

		// Animate the loading view to 0% opacity. After the animation ends,
		// set its visibility to GONE as an optimization step (it won't
		// participate in layout passes, etc.)
		hideView.animate().alpha(0f).setDuration(mShortAnimationDuration).setListener(null);
	}

	// Display message dialog
	protected void dialogBox(String infoMessage){
		String title = getString(R.string.title_message);
		dialogBox(title, infoMessage, false);
	}

	protected void dialogBox(String title, String infoMessage){
		dialogBox(title, infoMessage, false);
	}

	/**
	 * Builds the dialog from R.layout.dialog_box with the title upper-cased and the message
	 * centered; error dialogs paint the title background red. With setCancelable(false), back
	 * presses and outside touches are ignored, so only Close dismisses it. It uses context, which
	 * is set in onCreate.
	 */
	protected void dialogBox(String title, String infoMessage, boolean isErrorMessage){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = getLayoutInflater();
		View customView = inflater.inflate(R.layout.dialog_box, null);
		builder.setView(customView);

		String s = title.toUpperCase();

		TextView txtTitle = (TextView) customView.findViewById(R.id.dialog_box_title);
		if(isErrorMessage)
			txtTitle.setBackgroundColor(Color.parseColor("#e84e40"));

		txtTitle.setText(s);
		TextView txtInfo = (TextView) customView.findViewById(R.id.dialog_box_info);
		txtInfo.setText(infoMessage);
		txtInfo.setGravity(Gravity.CENTER);
		builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// handle search function //////////////////
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false lets the SearchView keep its default handling; subclasses override these
		// to act on queries.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Subclasses may override this to change the IME action that onCreateOptionsMenu sets on the
	 * search field.
	 */
	protected int getImeSearch(){
		return EditorInfo.IME_ACTION_SEARCH;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuId, menu);

		// Search setup needs the inflated menu to contain R.id.item_search with a SearchView as
		// its action view, or the lookup or the cast fails.
		if(isEnableSearch()){	
			SearchManager searchManager = 
		            (SearchManager) getSystemService(Context.SEARCH_SERVICE);   
			searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
			searchView.setSearchableInfo(
					searchManager.getSearchableInfo(getComponentName()));
			searchView.setOnQueryTextListener(this);
			searchView.addOnAttachStateChangeListener(TVBActionBarActivity.this);
			searchView.setImeOptions(getImeSearch());

			// format search view's hint text, etc.
			new SearchViewFormatter()
			.setSearchIconResource(R.drawable.ic_action_search, true, false)
			.setSearchTextColorResource(R.color.action_bar_text)
			.setSearchHintColorResource(R.color.action_bar_text)
			.setSearchHintText(getString(R.string.hint_search_video))
			.setSearchCloseIconResource(R.drawable.ic_action_cancel)
			.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
			.setEditorActionListener(new TextView.OnEditorActionListener(){
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done only clears focus, which hides the keyboard. Search resubmits the
					// current text with submit set to true, which calls onQueryTextSubmit.
					// Returning true marks every editor action as handled.
					if(actionId == EditorInfo.IME_ACTION_DONE){
						searchView.clearFocus();
					}else if(actionId == EditorInfo.IME_ACTION_SEARCH){
						searchView.setQuery(searchView.getQuery(), true);
					}
					return true;
				}
			})
			.format(searchView);		
		}

		// The badge item needs a RelativeLayout action view that holds both the manager button and
		// the count text.
		if(isShowUploadManager()){
			// button for openning upload's manager
			RelativeLayout badgeLayout = (RelativeLayout) menu.findItem(R.id.item_upload_badge).getActionView();
			icon = (Button) badgeLayout.findViewById(R.id.tvb_mainstyle_layout_btnManager);
			icon.setOnClickListener(new View.OnClickListener (){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UploadManagerActivity.class);
					startActivityForResult(intent, REQUEST_CODE_UPLOAD_MANAGER);
				}
			});

			uploadNumber = (TextView)badgeLayout.findViewById(R.id.tvb_mainstyle_layout_uploadNumber);		
			// The count is read from the database each time the menu is built, and onResume
			// invalidates the menu, so the badge refreshes whenever the screen returns.
			onChangeButtonLabel(uploadNumber);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * All three overloads end in the same red, non-cancelable dialog.
	 */
	public void onError(Exception e){
		onError(e.getMessage());
	}

	public void onError(String errorMessage){
		String title = getString(R.string.title_error_message);
		onError(title, errorMessage);
	}

	public void onError(String title, String errorMessage){

		// When offline, the given title and message are replaced by the no-connection strings, so
		// the user sees the connection as the cause rather than the raw error.
		if(!Common.isConnect(context)){
			title = getString(R.string.no_connection_title);
			errorMessage = getString(R.string.no_connection);
		}

		dialogBox(title, errorMessage, true);
	}

	// handle for select menu from action bars (top-right)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The drawer toggle gets the home tap first; if it opens or closes the drawer, the switch
		// is skipped and true is returned.
		if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {

			switch (item.getItemId()) {
			case R.id.item_upload:
				// A logged-out user is sent to the login screen instead; both intents carry Login
				// set to false.
				if(isLogin){
					Intent i = new Intent(TVBActionBarActivity.this, VideoUploadAcitivity.class);
					i.putExtra("Login", false);
					startActivityForResult(i, REQUEST_CODE_UPLOAD);  
				}else{
					Intent i = new Intent(TVBActionBarActivity.this, LoginActivity.class);
					i.putExtra("Login", false);
					startActivityForResult(i, REQUEST_CODE_LOG_IN);  
				}
				break;
			case android.R.id.home:
				overridePendingTransition(R.anim.grow_from_left, R.anim.shrink_to_right);
				// Screens without a parent activity finish here; super still runs so the
				// framework's own home handling applies.
				if(isNoParentActivity())
					finish();
				result = super.onOptionsItemSelected(item);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if(destroyActivity){
			super.onBackPressed();
		}else{
			moveTaskToBack(true);
		}
	}

	protected void onBackTransitionActivity(){
		overridePendingTransition(R.anim.grow_from_left, R.anim.shrink_to_right);
	}

	protected void onForwardTransition(){
		overridePendingTransition(R.anim.grow_from_right, R.anim.shrink_to_left);
	}

	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the menu refreshes the search view and the upload badge. setPrefrence rereads
		// login flags that another screen may have changed.
		invalidateOptionsMenu();
		setPrefrence();
	}

	// logic of navigation drawer
	protected void onSetDrawerNavigation(BaseAdapter archiveCategoryAdaptor, AdapterView.OnItemClickListener itemClickListener){
		// Needs a layout with drawer_layout and left_drawer. The toggle replaces the up caret with
		// the drawer icon and rebuilds the menu whenever the drawer opens or closes.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// Set the adapter for the list view
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(archiveCategoryAdaptor);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(itemClickListener);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
				) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Feeds the same listener set in onSetDrawerNavigation, so a selection made in code runs the
	 * same path as a tap.
	 */
	protected void drawerPerformItemClick(int position, BaseAdapter adapter){
		mDrawerList.performItemClick(
				mDrawerList.getChildAt(position),
				position,
				adapter.getItemId(position));
	}

	/**
	 * replace removes whatever fragment the frame holds and adds this one under tag; commit
	 * schedules the change rather than applying it at once.
	 */
	protected void onSetFragment(Fragment fragment, int frame, String tag ){
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(frame, fragment, tag).commit();
	}

	/**
	 * on change button label
	*/
	protected void onChangeButtonLabel(TextView b){
		// Example: three queued uploads show "3"; with none, the text is cleared and the badge
		// hidden.
		String newLabel = "";

		int number = tvbDatabase.getAllVideoUploadList().size();
		if(number > 0){
			newLabel = String.valueOf(number);
			b.setVisibility(View.VISIBLE);
			
		}else{
			b.setVisibility(View.GONE);
			
		}
		b.setText(newLabel);
	}
	protected abstract boolean isNoParentActivity();
	protected abstract boolean isEnableSearch();
	protected abstract boolean isActionBarShow();
	protected abstract String getActionBarTitle();
	protected abstract int getMenu();

	/**
	 * Returning null turns off service binding: onStart, onStop and both connection callbacks skip
	 * their work unless a subclass returns a listener.
	 */
	protected UploadUpdateListener getUploadListener(){
		return null;
	}
	/**
	 * Subclasses return true to get the upload-manager badge built in onCreateOptionsMenu.
	 */
	protected boolean isShowUploadManager(){
		return false;
	}

	protected void setTitle(String title){
		actionBar.setTitle(title);
	}

	/**
	 * Called on the TokenRefresher thread. It returns true only when the user is logged in and
	 * either the stored expiry is still ahead or a refresh succeeds. A logged-out user gets false
	 * with no network call, and any exception gives false plus an error dialog.
	 */
	public boolean onCheckCredential(){
		boolean result = false;
		
		try {
			if(isLogin){
				// Expiry is read from stored properties, not from tvbAPI, and compared with the
				// current clock. Example: an expiry 1000 ms ahead returns true without a refresh.
				Long expiredTime = TVBProperties.getExpiredTime(getApplicationContext());
				if(System.currentTimeMillis() < expiredTime){
					result = true;
				}else{
					result = tvbAPI.refreshToken();
					// Stored at once, so later loads that read the stored token use the new one.
					if(result)
						Common.saveCredentialDataToSharedPreference(getApplicationContext(), tvbAPI);
				}
			}
		} catch (final Exception e) {
			// The dialog must be built on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					onError(e);
				}
			});
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		setPrefrence();
		// If mBound is still set from an earlier bind, the old binding is dropped first so the
		// same connection is not bound twice.
		if(getUploadListener() != null){
			intentBinding = null;
			intentBinding = new Intent(this, TVBUploadResumable.class);
			if(mConnection != null && mBound){
				unbindService(mConnection);
			}
			bindService(intentBinding, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Reads both flags from stored properties, so the screen follows any login or logout done
	 * elsewhere.
	 */
	private void setPrefrence(){
		isLogin = TVBProperties.isLogin(getApplicationContext());
		isPrivateUser = TVBProperties.isPrivateUser(getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart, which holds even before onServiceConnected has run or
		// after the service disconnects.
		if(getUploadListener() != null){
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	/**
	 * Empty defaults for UploadUpdateListener; a subclass that returns itself from
	 * getUploadListener overrides the callbacks it needs.
	 */
	@Override
	public void onProgressUpdate(VideoInfo video, int percentage) {
	}

	@Override
	public void onUpdateBgColor(VideoInfo video) {
	}

	@Override
	public void onDeleteItem(VideoInfo video) {	
	}

	@Override
	public void onUploadFinish(boolean isExpired) {	
	}
	/**
	 * The prompt appears only when the upload manager's no-argument count is nonzero and its
	 * screen is not running. Dismiss and View both pause all videos first. Resume is offered only
	 * when at least one video has the uploading status.
	 */
	public void onAskUploadResume(){
		final UploadManagerActivity uploadManager = new UploadManagerActivity(context);

		if(uploadManager.getVideoNumberByStatus() != 0 && !UploadManagerActivity.IsRunning){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder
			.setMessage(context.getString(R.string.ask_resume_upload))
			.setCancelable(false)
			.setNegativeButton(context.getString(R.string.button_dismiss), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					
					uploadManager.onSetAllVideoStatus(Common.UploadStatus.pause);
					dialog.cancel();
				}
			})
			.setNeutralButton(context.getString(R.string.button_view_upload), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id) {
					uploadManager.onSetAllVideoStatus(Common.UploadStatus.pause);
					
					Intent intent = new Intent(context, UploadManagerActivity.class);
					startActivityForResult(intent, REQUEST_CODE_UPLOAD_MANAGER);
				}
			});
			
			if(uploadManager.getVideoNumberByStatus(Common.UploadStatus.uploading) > 0){
				alertDialogBuilder.setPositiveButton(context.getString(R.string.button_resume), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						uploadManager.resumeUpload();
						dialog.cancel();
					}
				});
			}

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}	
	}
	
	/**
	 * overridePendingTransition must follow the launch call so the given animations apply to that
	 * transition.
	 */
	public void startActivityForResult(Intent intent, int requestCode, int animId1, int animId2) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(animId1, animId2);
	}

	public void startActivity(Intent intent, int animId1, int animId2) {
		super.startActivity(intent);
		overridePendingTransition(animId1, animId2);
	}
	
	/**
	 * Because these overrides replace the defaults, every launch without explicit animations
	 * fades, including launches made by subclasses.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}
	/**
	 * Logs out through Common.onLogOut, then opens FrontActivity with the two flags. finish keeps
	 * the back button from returning to this logged-out screen.
	 */
	protected void goToFrontPage(boolean login, boolean isTokenMissing){
		Common.onLogOut(getApplicationContext());
		
		Intent i = new Intent(TVBActionBarActivity.this, FrontActivity.class);
		i.putExtra("isTokenMissing", isTokenMissing);
		i.putExtra("settingLogin", login);
		startActivity(i);
		finish();
	}
}
