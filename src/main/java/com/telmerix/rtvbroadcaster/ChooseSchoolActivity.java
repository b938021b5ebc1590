/*
 * Loads the list of schools from TVBroadcastAPI on a background task, shows it in a filterable
 * list, and applies the school the user taps. The CALLER extra decides the flow. From FRONT, a
 * saved school display name skips straight to MainContainer, and a chosen school also leads there.
 * From SETTING, the choice goes back to the caller with a CHANGED flag. onActivityReady gates taps
 * and navigation: it is raised after a non-empty load or on the FRONT shortcut, and lowered while
 * a reload is pending or after a failed load. List views are bound only after a successful load,
 * so search does nothing before then.
 */
package com.telmerix.rtvbroadcaster;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.schools.School;
import com.telmerix.rtvbroadcaster.schools.SchoolAdapter;

import java.util.ArrayList;

public class ChooseSchoolActivity extends TVBActionBarActivity implements View.OnTouchListener {
    private ListView schoolList;
    private SchoolAdapter schoolAdapter;
    private EditText editTextFindSchool;
    /**
     * Backing list handed to SchoolAdapter; each successful load appends its result with addAll
     * rather than replacing what is already there.
     */
    private ArrayList<School> schools = new ArrayList<School>();
    private boolean isKeyboardShown;
    private Context context;
    ProgressBar progressBar;
    private TVBroadcastAPI tvbAPI;
    RelativeLayout screen;
    TextView emptyText;
    ImageView refreshIc, iconFindSchool;
    TextView refreshtext;
    /**
     * Item taps and goToNextPage do nothing while this is false.
     */
    private boolean onActivityReady = false;
    private boolean isOnConnection = false;
    /**
     * CALLER extra, compared case-insensitively against FRONT and SETTING to choose where the
     * screen goes next.
     */
    private String caller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_school);

        context = this;
        // The extras must be present and carry CALLER, because caller is used below without a null
        // check.
        caller = getIntent().getExtras().getString(TVBConst.CALLER);

        SharedPreferences setting = getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE);
        // The flag is raised before goToNextPage because that method checks it; finish() does not
        // end onCreate, so the view lookups and the school fetch below still run.
        if (caller.equalsIgnoreCase("FRONT") && setting.getString(TVBConst.SCHOOL_DISPLAY_NAME, "")!="") {
            onActivityReady = true;
            goToNextPage();
        }

        screen = (RelativeLayout)findViewById(R.id.choose_school_screen);
        refreshIc= (ImageView) findViewById(R.id.ic_refresh);
        refreshtext= (TextView) findViewById(R.id.refresh_text);
        emptyText = (TextView) findViewById(R.id.empty_text);
        refreshIc.setOnTouchListener(this);

        progressBar  = (ProgressBar)findViewById(R.id.activity_choose_school_progressbar);
        tvbAPI = TVBroadcastAPI.getInstance(getApplicationContext());
        // Must come after progressBar, refreshIc and refreshtext are bound, since onGetSchool
        // changes their visibility at once.
        onGetSchool();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Up returns to FrontActivity, with the first-boot flag set to true, only when this screen
        // came from FRONT; for any caller the screen then finishes, and the method returns false
        // for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(caller.equalsIgnoreCase("FRONT")){
                    changeIsFirstBootState(true);
                    startActivity(new Intent(this,FrontActivity.class));
                }
                finish();
                break;
        }
        return false;
    }

    /**
     * Runs after each successful load: it binds the list to a new SchoolAdapter over schools,
     * wires item taps, and finds the search field and icon that onPostExecute then shows.
     */
    private void initComponents() {
        schoolList = (ListView) findViewById(R.id.choose_school_listSchool);
        schoolAdapter = new SchoolAdapter(this, R.layout.activity_choose_school, schools);
        schoolList.setAdapter(schoolAdapter);
        schoolList.setFastScrollEnabled(true);
        schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private ProgressDialog progressDialog;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taps count only after a list has loaded and while the device is online;
                // otherwise they are ignored with no message.
                if (onActivityReady && Common.isOnConnect(getApplicationContext())) {
                    SharedPreferences setting = getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE);
                    // Read before the tapped school is applied below, so onPostExecute can compare
                    // the earlier id (empty if none) with the new one.
                    final String prefSchoolId = setting.getString(TVBConst.SCHOOL_ID, "");

                    // The tapped school is applied before categories load, so the background call
                    // picks up the new id through tvbAPI.getSchoolId().
                    TVBProperties.setSchool(getApplicationContext(), schoolAdapter.getItem(position));
                    tvbAPI.setSchoolId(schoolAdapter.getItem(position).getSchoolId());
                    TVBProperties.setUserDetail(TVBConst.USER_SCHOOL_ID, schoolAdapter.getItem(position).getSchoolId());


                    progressDialog = Common.showProgressDialog(context, getString(R.string.wait));
                    new AsyncTask<String, Void, Boolean>() {
                        // Shadows the outer prefSchoolId; doInBackground fills it from params[0],
                        // which is the outer value passed to execute.
                        String prefSchoolId;
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                // From SETTING, the caller gets RESULT_OK with CHANGED true only
                                // when the ids differ ignoring case; for example, old abc and
                                // tapped ABC give false.
                                if(caller.equalsIgnoreCase("SETTING")){
                                    Intent i = getIntent();
                                    if(prefSchoolId.equalsIgnoreCase(schoolAdapter.getItem(position).getSchoolId())){
                                        i.putExtra("CHANGED",false);
                                    } else
                                        i.putExtra("CHANGED",true);

                                    setResult(Activity.RESULT_OK, i);

                                    progressDialog.dismiss();
                                    finish();
                                } else {
                                    progressDialog.dismiss();
                                    goToNextPage();
                                }
                            } else {
                                // A failure message appears only if the device is still online;
                                // offline, the progress dialog just closes.
                                if (Common.isOnConnect(getApplicationContext()))
                                    dialogBox("Cannot get categories. Try again later.");
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        protected Boolean doInBackground(String... params) {
                            Boolean b;
                            try {
                                prefSchoolId = params[0];
                                // Any exception while loading categories becomes false, which
                                // leads to the failure branch of onPostExecute.
                                b = Common.onSetCategories(context, tvbAPI.getSchoolId(), tvbAPI, tvbDatabase, tvbDatabaseTemp);
                            } catch(Exception e) { b = false; }

                            return b;
                        }
                    }.execute(new String[]{prefSchoolId});
                }
            }
        });

        iconFindSchool = (ImageView) findViewById(R.id.ic_search_icon);
        editTextFindSchool = (EditText) findViewById(R.id.choose_school_findSchool);
        editTextFindSchool.setOnTouchListener(this);
    }

    /**
     * Starts MainContainer with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen, but only once
     * onActivityReady is true.
     */
    private void goToNextPage() {
        if (onActivityReady) {
            Intent i = new Intent(this, MainContainer.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // goToFrontPage runs after the default back handling has already begun finishing this
        // screen.
        goToFrontPage(false, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen finishes whenever it pauses, with the grow/shrink transition applied.
        this.finish();
        overridePendingTransition(R.anim.grow_from_left, R.anim.shrink_to_right);
    }

    private void changeIsFirstBootState(boolean state) {
        SharedPreferences prefApp = getSharedPreferences(TVBConst.PREFERENCE_APP, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefApp.edit();
        editor.putBoolean(TVBConst.IS_FIRST_BOOT, state);
        // commit() writes synchronously, so the flag is stored before FrontActivity starts.
        editor.commit();
    }

    private void onGetSchool() {
        // Offline, no request is made; only the refresh icon and text appear, so the user can
        // retry.
        isOnConnection = Common.isOnConnect(getApplicationContext());
        progressBar.setVisibility(View.VISIBLE);
        refreshIc.setVisibility(View.GONE);
        refreshtext.setVisibility(View.GONE);

        if(isOnConnection){
            new AsyncTask<Void, Void, ArrayList<School>>() {

                @Override
                protected ArrayList<School> doInBackground(Void... params) {
                    return tvbAPI.getSchools();
                }

                @Override
                protected void onPostExecute(ArrayList<School> result) {
                    progressBar.setVisibility(View.GONE);

                    // A null or empty result counts as a failure: it shows an error and the
                    // refresh controls and keeps taps ignored.
                    if (result != null && result.size()!=0) {
                        schools.addAll(result);
                        // initComponents has to run before notifyDataSetChanged and the visibility
                        // calls, because it creates schoolAdapter and finds the search views.
                        initComponents();

                        schoolAdapter.notifyDataSetChanged();
                        editTextFindSchool.setVisibility(View.VISIBLE);
                        iconFindSchool.setVisibility(View.VISIBLE);
                        onActivityReady = true;
                    } else {
                        onError("Couldn't get school(s) data, please try again later");
                        refreshIc.setVisibility(View.VISIBLE);
                        refreshtext.setVisibility(View.VISIBLE);
                        onActivityReady = false;
                    }

                }
            }.execute();
        }else{
            progressBar.setVisibility(View.GONE);
            refreshIc.setVisibility(View.VISIBLE);
            refreshtext.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.choose_school_findSchool:
                isKeyboardShown = true;
                break;
            case R.id.ic_refresh:
                // onGetSchool only starts the background load, so clearing the flag right after
                // blocks taps on the old list until the reload's onPostExecute raises it again.
                onGetSchool();
                onActivityReady = false;
                break;
            default:
                break;
        }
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
        return R.menu.menu_search;
    }

    @Override
    protected boolean isActionBarShow() {
        return true;
    }

    @Override
    protected boolean isEnableSearch() {
        return true;
    }

    @Override
    protected boolean isNoParentActivity() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.title_choose_school);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter exists only after the first successful load; emptyText shows when the filter
        // leaves zero matches.
        if (schoolAdapter != null) {
            isKeyboardShown = true;
            schoolAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int size) {
                    emptyText.setVisibility(size==0? View.VISIBLE : View.GONE);
                }
            });
        }
        return false;
    }

    @Override
    protected int getImeSearch() {
        // Supplies Done as the keyboard action for the action bar's search field.
        return EditorInfo.IME_ACTION_DONE;
    }
}
