/*
 * Settings screen that lists a School row and, when isLogin is true, an Account Setting row.
 * Tapping a row opens ChooseSchoolActivity (only without stored credentials) or
 * AccountSettingActivity for a result under REQUEST_CODE. An OK result starts a background task
 * that refreshes user details and stores the school id. That task then rebuilds the list and
 * passes the returned "CHANGED" flag back to the caller as "SCHOOLCHANGED". Leaving with the back
 * key sets the same result and finishes.
 */
package com.telmerix.rtvbroadcaster;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.settings.Setting;
import com.telmerix.rtvbroadcaster.settings.SettingAdapter;
import com.telmerix.rtvbroadcaster.upload.VideoInfo;

import java.util.ArrayList;

public class SettingsActivity extends TVBActionBarActivity implements AdapterView.OnItemClickListener{

	SharedPreferences prefCredential;
    SharedPreferences prefSchool;
    SharedPreferences prefUser;
    FrameLayout frameLogin;
    /**
     * Whether Common.haveCredential found stored credentials; it is recomputed in prepareView and
     * in the result task, and decides whether the School row reacts and which school id is saved.
     */
    boolean haveCredential;
    private ProgressDialog progressDialog;
	
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	private ListView settingsList;
	private SettingAdapter settingAdapter;
    private int REQUEST_CODE = 1;
    /**
     * Kept in a field so the task's onPostExecute can read the returned extras after
     * doInBackground finishes.
     */
    private Intent dataBundle;
    boolean stateSchoolIsChanged = false;
	Fragment fragment = null;

    /**
     * True from a row click until the started activity returns; onPause uses it to play the slide
     * transition only when leaving for a settings item.
     */
    private boolean itemIsClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Crashlytics.start(this);
		actionBar.show();
		
		prefCredential = getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, MODE_PRIVATE);
		prefUser = getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, MODE_PRIVATE);
		frameLogin = (FrameLayout) findViewById(R.id.activity_settings_frameLogin);
        prepareView();
	}

    /**
     * Called from onCreate and reloadView; rereads the credential state before rebuilding the
     * rows.
     */
    private void prepareView() {
        haveCredential = Common.haveCredential(this);
        initSettingItems();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        itemIsClick = false;
        // Other request codes and non-OK results leave the rows and the activity result unchanged.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK ) {
                progressDialog = Common.showProgressDialog(this, getString(R.string.processing));
                dataBundle = data;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get current user from API");
                            // Recomputed here because signing in through the child activity may
                            // have changed the credential state.
                            haveCredential = Common.haveCredential(SettingsActivity.this);
                            TVBroadcastAPI tvBroadcastAPI = TVBroadcastAPI.getInstance(getApplicationContext());
                            tvBroadcastAPI.getUserDetail(SettingsActivity.this);
                            //Get current user school information
                            SharedPreferences user = getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, MODE_PRIVATE);
                            String schoolId = user.getString(TVBConst.USER_SCHOOL_ID, "");

                            //Get school id from school info
                            SharedPreferences school = getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE);
                            String schoolName = school.getString(TVBConst.SCHOOL_ID, "");
                            // With credentials the user's own school id is kept; without them, the
                            // id chosen in the school preferences is stored under the same key.
                            TVBProperties.setUserDetail(TVBConst.USER_SCHOOL_ID, haveCredential ? schoolId : schoolName);

                            Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get user school id " + schoolId);
                            Crashlytics.log(Log.DEBUG, "tvb_login_process", "Get school info for id " + schoolId);
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Rebuilt on the main thread after the refresh, so the School row shows
                        // the stored display name.
                        initSettingItems();

                        Bundle bundle = dataBundle.getExtras();
                        // A missing "CHANGED" extra reads as false.
                        stateSchoolIsChanged = bundle.getBoolean("CHANGED");

                        Intent i = getIntent();
                        i.putExtra("SCHOOLCHANGED", stateSchoolIsChanged);
                        // The result is set here, but the activity stays open; finishing happens
                        // in sendIntent.
                        setResult(Activity.RESULT_OK, i);
                        progressDialog.dismiss();
                    }
                }.execute();

            }
        }
    }

	/**
	 * Rebuilds the rows from scratch; clearing first keeps repeated calls from duplicating them,
	 * and the login frame is hidden every time.
	 */
	private void initSettingItems() {
		prefSchool = getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE);
        String displayName = prefSchool.getString(TVBConst.SCHOOL_DISPLAY_NAME, "");
        frameLogin.setVisibility(View.GONE);
        settings.clear();
        settings.add(new Setting(TVBConst.SETTING_TAG_SCHOOL, "School", displayName));
        if (isLogin) {
            settings.add(new Setting(TVBConst.SETTING_TAG_ACCOUNT_SETTING, "Account Setting", ""));
        }

        settingsList = (ListView) findViewById(R.id.activity_settings_listview);
        settingsList.setVisibility(View.VISIBLE);
        settingAdapter = new SettingAdapter(this, R.layout.activity_settings, settings);
        settingsList.setAdapter(settingAdapter);
        settingAdapter.notifyDataSetChanged();
        settingsList.setOnItemClickListener(this);
    }

	@Override
	public void onViewDetachedFromWindow(View v) {
		
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		
	}

	@Override
	protected int getMenu() {
		return R.menu.menu_empty;
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// The back key sets the result (or reloads) before the default key handling runs.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
            sendIntent();
        }

        return super.onKeyUp(keyCode, event);
    }

	@Override
	protected boolean isNoParentActivity() {
		return false;
	}
	
	@Override
	protected boolean isEnableSearch() {
		return false;
	}

	@Override
	protected boolean isActionBarShow() {
		return true;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.title_setting);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

    public void reloadView() {
        prepareView();
    }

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

    private void sendIntent() {

        // A visible login frame means back should return to the list: reloadView hides the frame
        // and rebuilds the rows instead of finishing.
        if(frameLogin.getVisibility() == View.VISIBLE) {
            reloadView();
        }else{
            Intent i = getIntent();
            i.putExtra("SCHOOLCHANGED", stateSchoolIsChanged);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        itemIsClick = true;
        // Tags are compared ignoring case; with credentials the School row does nothing.
        if(settingAdapter.getItem(position).getTag().equalsIgnoreCase(TVBConst.SETTING_TAG_SCHOOL)) {
            if(!haveCredential) {
                Intent i = new Intent(this, ChooseSchoolActivity.class);
                i.putExtra(TVBConst.CALLER, "SETTING");
                startActivityForResult(i, REQUEST_CODE, R.anim.grow_from_right, R.anim.shrink_to_left);
            }
        }else if(settingAdapter.getItem(position).getTag().equalsIgnoreCase(TVBConst.SETTING_TAG_ACCOUNT_SETTING)) {
            Intent i = new Intent(this, AccountSettingActivity.class);
            i.putExtra(TVBConst.CALLER, "SETTING");
            startActivityForResult(i, REQUEST_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (itemIsClick) {
            overridePendingTransition(R.anim.grow_from_right, R.anim.shrink_to_left);
        }
    }
}
