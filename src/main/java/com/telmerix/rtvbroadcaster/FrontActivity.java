/*
 * Launch screen that picks a route for the user from launch-intent extras and stored preferences:
 * the login screen, the first-run buttons, or a background reload of the saved school's data
 * before opening the main screen. onCreate starts the resource service and then routes. A
 * successful login comes back through onActivityResult, which runs onGetData to fetch the user and
 * school, store the school fields and open MainContainer. A returning user goes through onLoading
 * instead. goToNextScreen starts the next screen and finishes this one, and the progress bar is
 * filled in fixed ranges along each path.
 */
package com.telmerix.rtvbroadcaster;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.schools.School;
import com.telmerix.rtvbroadcaster.server.Server;
import com.telmerix.rtvbroadcaster.server.ServerActivity;

public class FrontActivity extends TVBActionBarActivity implements
		View.OnClickListener {
	LinearLayout btnContainer;
	Button btnLogin, btnWatch;
	private Button btnRetry;
	private Button btnServer;
	SharedPreferences prefApp;
	/**
	 * Request code used by both login launches; onActivityResult only goes on when the result
	 * carries this code together with RESULT_OK.
	 */
	final int REQUEST_CODE_LOGIN = 1;
	private LinearLayout loadingContainer;
	/**
	 * isFirstBoot defaults to true when the key was never written, so a fresh install shows the
	 * login and watch buttons.
	 */
	boolean isFirstBoot, isTokenMissing, isForgot;

	/**
	 * Cleared once a login result arrives; while it is false, a back press cancels the loading
	 * task and logs out before finishing.
	 */
	private boolean enableBackPressed = true;

	/**
	 * Set by goToNextScreen and read in onPause to decide whether the forward transition is
	 * played.
	 */
	private boolean isChooseSchool = false;

	ResourceRetrieverService retrieverService;

	/**
	 * Holds the task built by onGetData so onBackPressed can cancel it; onLoading tasks are not
	 * kept here.
	 */
	private AsyncTask<Void, Integer, School> loading;

	private ProgressBar progressBar;
	TextView appVersion;

	private LinearLayout retryContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_front);

		btnContainer = (LinearLayout) findViewById(R.id.activity_front_btnContainer);
		loadingContainer = (LinearLayout) findViewById(R.id.activity_front_loading);
		retryContainer = (LinearLayout) findViewById(R.id.activity_front_container_retry);
		btnLogin = (Button) findViewById(R.id.activity_front_btnLogin);
		btnWatch = (Button) findViewById(R.id.activity_front_btnWatch);
		btnRetry = (Button) findViewById(R.id.activity_front_btnRetry);
		btnServer = (Button) findViewById(R.id.activity_front_btnServer);
		progressBar = (ProgressBar) findViewById(R.id.front_progressbar);
		appVersion = (TextView) findViewById(R.id.app_version);

		btnLogin.setOnClickListener(this);
		btnWatch.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		btnServer.setOnClickListener(this);

		// set initial server in case of no server is selected yet. Server is
		// store for future reference
		Server server = TVBProperties.getServer(getApplicationContext());
		TVBProperties.setServer(server, getApplicationContext());
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the package lookup fails, the stack trace is only printed and the text view keeps
			// whatever the layout gave it.
			appVersion.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(this, ResourceRetrieverService.class);
		// The service is started on every creation, whichever route is taken below.
		startService(intent);

		prefApp = getSharedPreferences(TVBConst.PREFERENCE_APP, MODE_PRIVATE);
		isFirstBoot = prefApp.getBoolean(TVBConst.IS_FIRST_BOOT, true);
		isTokenMissing = getIntent().getBooleanExtra("isTokenMissing", false);

		boolean isLogin = getIntent().getBooleanExtra("settingLogin", false);

		boolean isNotif = getIntent().getBooleanExtra("isNotif", false);

		isForgot = getIntent().getBooleanExtra("isForgot", false);

		// Any of these three extras forces the login route, whatever the stored first-boot flag
		// says.
		if (isForgot || isTokenMissing || isLogin) {
			if (isNotif) {
				// if it is from notification, remove the notif icon

				int notifId = getIntent().getIntExtra("notifId", 0);

				NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyManager.cancel(notifId);
			}
			launchLoginByExipredSesson(isTokenMissing);
		} else {
			if (isFirstBoot) {
				// this is the first time for user come to this app
				// include if use never login to this app before

				btnContainer.setVisibility(View.VISIBLE);
				btnServer.setVisibility(View.VISIBLE);
			} else {
				// this is not first time the user come to this apps

				btnContainer.setVisibility(View.GONE);
				btnServer.setVisibility(View.GONE);
				loadingContainer.setVisibility(View.VISIBLE);

				SharedPreferences setting = getSharedPreferences(
						TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE);
				// The stored school id, or an empty string if none was saved, is copied into the
				// user details before any loading starts.
				TVBProperties.setUserDetail(TVBConst.USER_SCHOOL_ID,
						setting.getString(TVBConst.SCHOOL_ID, ""));

				// check if school name exist
				if (!"".equals(setting.getString(TVBConst.SCHOOL_DISPLAY_NAME, ""))) {
					// if exist, start the loading
					new onLoading().execute();
				} else {
					// if not exist, move to choose school
					goToNextScreen(ChooseSchoolActivity.class);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.activity_front_btnServer:
			intent = new Intent(this, ServerActivity.class);
			startActivity(intent);
			break;

		case R.id.activity_front_btnLogin:
			intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);

			break;

		case R.id.activity_front_btnWatch:
			// this is now second time we open this app
			// forward user to the choose selection
			changeIsFirstBootState(false);
			goToNextScreen(ChooseSchoolActivity.class);

			break;

		case R.id.activity_front_btnRetry:
			// Retry hides the retry panel and runs a new onLoading, because an AsyncTask instance
			// can only be executed once.
			loadingContainer.setVisibility(View.VISIBLE);
			retryContainer.setVisibility(View.GONE);

			new onLoading().execute();

			break;
		}
	}

	private AsyncTask<Void, Integer, School> onGetData() {

		// The task is stored in the field before it is returned so a back press can cancel it
		// while it runs.
		loading = new AsyncTask<Void, Integer, School>() {

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Each update carries a start and end pair; publishProgress(11, 20) steps the bar
				// through 11 to 19.
				onSmoothProgress(values[0], values[1]);
			}

			@Override
			protected School doInBackground(Void... params) {
				School school = null;

				try {
					String schoolId = "";

					// get user information first so that school id can be
					// known

					Log.d("tvb_login_process", "Get current user from API");
					publishProgress(11, 20);
					Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get current user from API");

					// Both tokens are loaded from stored credentials before the user-detail call,
					// which needs them.
					tvbAPI.setRefreshToken(TVBProperties
							.getPrefrenceCredential(getApplicationContext(),
									TVBConst.REFRESH_TOKEN));
					tvbAPI.setToken(TVBProperties.getPrefrenceCredential(
							getApplicationContext(), TVBConst.ACCESS_TOKEN));

					tvbAPI.getUserDetail(FrontActivity.this);

					schoolId = TVBProperties.getUserDetail()
							.get(TVBConst.USER_SCHOOL_ID);

					publishProgress(21, 30);
					Log.d("tvb_login_process", "Get user school id " + schoolId);
					publishProgress(31, 40);
					Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get user school id " + schoolId);

					Log.d("tvb_login_process", "Get school info for id " + schoolId);
					publishProgress(41, 50);
					// The school is fetched only when Common.onLoading reports success. Any
					// exception in this block leaves school null, and onPostExecute treats that as
					// a failed load.
					if (Common.onLoading(tvbAPI, tvbDatabase, tvbDatabaseTemp,
							getApplicationContext())) {
						school = tvbAPI.getSchool(tvbAPI.getSchoolId());
					}

				} catch (Exception e) {
				}

				return school;
			}

			@Override
			protected void onPostExecute(School result) {
				if (result != null) {
					SharedPreferences setting = getSharedPreferences(
							TVBConst.PREFERENCE_SCHOOL, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					onSmoothProgress(51, 55);
					editor.putString(TVBConst.SCHOOL_ID, result.getSchoolId());
					editor.putString(TVBConst.SCHOOL_NAME,
							result.getSchoolName());
					onSmoothProgress(55, 60);
					editor.putString(TVBConst.SCHOOL_DISPLAY_NAME,
							result.getSchoolDisplayName());
					editor.putString(TVBConst.SCHOOL_TIMEZONE,
							result.getSchoolTimezone());
					// commit writes synchronously, so the school fields are saved before
					// MainContainer is started.
					editor.commit();

					onSmoothProgress(61, 85);

					// Clearing both flags sends the next launch down the returning-user loading
					// path.
					changePrefAppState(TVBConst.IS_FIRST_BOOT, false);
					changePrefAppState(TVBConst.IS_FROM_MAIN, false);

					onSmoothProgress(86, 90);
					goToNextScreen(MainContainer.class);
				} else {
					onError(new Exception(
							getString(R.string.loading_failed)));
					
					// log out so that previously saved data is cleared
					
					Common.onLogOut(getApplicationContext());
					
					// Showing the buttons again lets the user retry the login after the logout
					// above.
					loadingContainer.setVisibility(View.GONE);
					btnContainer.setVisibility(View.VISIBLE);
					btnServer.setVisibility(View.VISIBLE);
				}

				cancel(true);
			}
		};

		return loading;
	}

	/**
	 * Writes the first-boot flag synchronously with commit; the effect is the same as
	 * changePrefAppState with IS_FIRST_BOOT.
	 */
	private void changeIsFirstBootState(boolean state) {
		SharedPreferences.Editor editor = prefApp.edit();
		editor.putBoolean(TVBConst.IS_FIRST_BOOT, state);
		editor.commit();
	}

	private void changePrefAppState(String key, boolean state) {
		SharedPreferences.Editor editor = prefApp.edit();
		editor.putBoolean(key, state);
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// This is set before the result is checked, so even a cancelled login leaves back press in
		// logout mode.
		enableBackPressed = false;

		onSmoothProgress(0, 10);

		if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
			// this mean login was success
			// we can go to main screen
			loadingContainer.setVisibility(View.VISIBLE);
			btnContainer.setVisibility(View.GONE);
			btnServer.setVisibility(View.GONE);
			// A new task is built on each successful login, so repeated logins never reuse an
			// executed AsyncTask.
			onGetData().execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The forward transition is played only when the screen being left for is the school
		// chooser.
		if (isChooseSchool) {
			onForwardTransition();
		}
	}

	@SuppressWarnings("rawtypes")
	private void goToNextScreen(Class newScreen) {
		onSmoothProgress(91, 95);
		Intent intent = new Intent(this, newScreen);
		intent.putExtra(TVBConst.CALLER, "FRONT");
		startActivity(intent);
		onSmoothProgress(96, 100);
		finish();

		// remember whether the next screen is the school chooser,
		// used for the transition in onPause
		isChooseSchool = newScreen == ChooseSchoolActivity.class;
	}

	private void onSetProgress(int progress) {
		progressBar.setProgress(progress);
	}

	/**
	 * Sets each value from min up to max minus one in turn on the calling thread, so (96, 100)
	 * leaves the bar at 99.
	 */
	private void onSmoothProgress(int min, int max) {
		for (int i = min; i < max; i++) {
			onSetProgress(i);
		}
	}

	@Override
	public void onBackPressed() {
		// This branch runs only while a post-login load may be active; resetting the flag makes a
		// later back press just finish.
		if (!enableBackPressed) {
			if (loading != null) {
				// cancel on going loading progress
				loading.cancel(true);
			}

			Common.onLogOut(getApplicationContext());

			enableBackPressed = true;
		}

		// Finishes in every case, with or without the logout above.
		finish();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}

	@Override
	protected int getMenu() {
		return R.menu.menu_empty;
	}

	@Override
	protected boolean isActionBarShow() {
		return false;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.app_name);
	}

	@Override
	protected boolean isEnableSearch() {
		return false;
	}

	@Override
	protected boolean isNoParentActivity() {
		return true;
	}

	/**
	 * Shows the buttons, hides the loading panel and opens login for a result, passing
	 * isTokenMissing on. It also clears IS_FROM_MAIN so that flag does not carry over to the next
	 * load.
	 */
	protected void launchLoginByExipredSesson(boolean isTokenMissing) {
		btnContainer.setVisibility(View.VISIBLE);
		btnServer.setVisibility(View.VISIBLE);
		loadingContainer.setVisibility(View.GONE);

		Intent intent = new Intent(FrontActivity.this, LoginActivity.class);
		intent.putExtra("isTokenMissing", isTokenMissing);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);

		changePrefAppState(TVBConst.IS_FROM_MAIN, false);
	}

	/**
	 * Background reload for a returning user. It checks credentials when required, fetches user
	 * details and runs Common.onLoading, then routes on the outcome.
	 */
	private class onLoading extends AsyncTask<Void, Integer, Boolean> {

		boolean isExpired;

		@Override
		protected void onPostExecute(Boolean result) {

			// An expired session logs out first so stale data is cleared, then reopens login with
			// the token-missing flag set.
			if (isExpired) {
				Common.onLogOut(context);
				launchLoginByExipredSesson(isExpired);
			} else {
				// Called directly here on the UI thread, this fills the bar from 21 to 89.
				onProgressUpdate(21, 90);

				// doInBackground starts success at false and only replaces it with the loading
				// result, so the unboxed value is not null.
				if (result) {
					goToNextScreen(MainContainer.class);
				} else {
					onError("Failed to load data. Try again later.");
					retryContainer.setVisibility(View.VISIBLE);
					loadingContainer.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			onSmoothProgress(values[0], values[1]);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean success = false;

			boolean isCredentialsValid = false;

			// The credential check runs only when isLogin is set; otherwise loading goes ahead
			// without it.
			if (isLogin) {
				isCredentialsValid = onCheckCredential();
			}

			if (!isLogin || isCredentialsValid) {

				// isExpired is written here before onPostExecute reads it, so each run starts with
				// a fresh value.
				isExpired = false;

				onProgressUpdate(0, 10);

				tvbAPI.getUserDetail(FrontActivity.this);

				onProgressUpdate(11, 20);

				// success holds whatever Common.onLoading returns. Unlike onGetData, this block
				// does not catch exceptions.
				success = Common.onLoading(tvbAPI, tvbDatabase,
						tvbDatabaseTemp, getApplicationContext());
			} else {
				isExpired = true;
			}

			return success;
		}
	}
}
