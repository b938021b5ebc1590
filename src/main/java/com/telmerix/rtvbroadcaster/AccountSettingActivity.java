/*
 * Shows and edits the signed-in user's account details, cached in a preference store. onCreate
 * checks that store for a user id. If the id is empty, it shows a blocking progress dialog and
 * runs GetUserDetail, which either fills the views through initComponents or reports an error and
 * closes the screen. Each name is edited inline by swapping its TextView for an EditText; pressing
 * Done writes the text back and shows the submit button only while a name differs from the stored
 * value. SubmitUserDetail posts both names as a multipart form and saves them to the preferences
 * when the reply's status is "success".
 */
package com.telmerix.rtvbroadcaster;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.CustomTitle;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Acts as the click listener for the two edit buttons and the submit button, and as the
 * editor-action listener for both name fields; the query-text and view-attach overrides do nothing
 * here.
 */
public class AccountSettingActivity extends TVBActionBarActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    RelativeLayout container;
    CustomTitle header;
    Button backButton;
    TextView username, firstname, lastname, email;
    EditText firstNameEdit, lastNameEdit;
    Button btnEditFirstName, btnEditLastName, btnSubmit;
    String firstNameTemp, lastNameTemp;
    InputMethodManager imm;
    private TVBroadcastAPI tvbAPI;
    private ProgressDialog progressDialog;
    /**
     * Cached user id and names: the source of the displayed values and the baseline that
     * onEditorAction compares edits against; it is written here only after a successful submit.
     */
    SharedPreferences userDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        tvbAPI = TVBroadcastAPI.getInstance(getApplicationContext());
        userDetail = getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, MODE_PRIVATE);

        // One dialog is reused for both the initial fetch and the submit, with the message set
        // before each show.
        progressDialog = new ProgressDialog(this);
        header = (CustomTitle) findViewById(R.id.activity_account_setting_header);

        backButton = (Button) header.findViewById(R.id.tvb_mainstyle_layout_btnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView headerTitle = (TextView) header.findViewById(R.id.tvb_header_title);
        headerTitle.setText(getResources().getString(R.string.title_account_setting));
        // A missing or empty user id means no details are cached yet. initComponents reads from
        // these preferences, so it is deferred until GetUserDetail reports success; otherwise it
        // runs at once.
        if (userDetail.getString(TVBConst.USER_ID, "").equalsIgnoreCase("")) {
            progressDialog.setMessage(getString(R.string.fetching_data));
            // Non-cancelable, so the back key cannot dismiss the dialog while the task runs; only
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            new GetUserDetail().execute();
        } else {
            initComponents();
        }
    }

    /**
     * Looks up the views, attaches the listeners and fills the four text views from preferences,
     * using empty strings for missing keys. It must run before any click or editor callback, since
     * those use the fields it assigns.
     */
    private void initComponents() {
        container = (RelativeLayout) findViewById(R.id.activity_account_setting_container);
        username = (TextView) findViewById(R.id.activity_account_setting_username);
        firstname = (TextView) findViewById(R.id.activity_account_setting_firstname);
        lastname = (TextView) findViewById(R.id.activity_account_setting_lastname);
        email = (TextView) findViewById(R.id.activity_account_setting_email);

        btnEditFirstName = (Button) findViewById(R.id.activity_account_setting_btnEditFirstName);
        btnEditFirstName.setOnClickListener(this);
        btnEditLastName = (Button) findViewById(R.id.activity_account_setting_btnEditLastName);
        btnEditLastName.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.activity_account_setting_btnSubmit);
        btnSubmit.setOnClickListener(this);

        firstNameEdit = (EditText) findViewById(R.id.activity_account_setting_firstNameEdit);
        firstNameEdit.setOnEditorActionListener(this);
        lastNameEdit = (EditText) findViewById(R.id.activity_account_setting_lastNameEdit);
        lastNameEdit.setOnEditorActionListener(this);
        container.setVisibility(View.VISIBLE);
        username.setText(userDetail.getString(TVBConst.USER_USERNAME, ""));
        firstname.setText(userDetail.getString(TVBConst.USER_FIRSTNAME, ""));
        lastname.setText(userDetail.getString(TVBConst.USER_LASTNAME, ""));
        email.setText(userDetail.getString(TVBConst.USER_EMAIL, ""));
    }

    @Override
    protected int getMenu() {
        return R.menu.menu_empty;
    }

    @Override
    protected boolean isActionBarShow() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.title_account_setting);
    }

    @Override
    protected boolean isEnableSearch() {
        return false;
    }

    @Override
    protected boolean isNoParentActivity() {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onClick(View v) {
        TextView originText = null;
        EditText editor = null;
        switch (v.getId()) {
            // Before the first-name editor opens, an open last-name editor is committed into its
            // TextView and closed, so at most one name editor is visible at a time; the last-name
            // case mirrors this.
            case R.id.activity_account_setting_btnEditFirstName:
                if (lastNameEdit.getVisibility() == View.VISIBLE) {
                    lastname.setText(lastNameEdit.getText().toString());
                    lastNameEdit.setVisibility(View.GONE);
                    lastname.setVisibility(View.VISIBLE);
                }
                originText = firstname;
                editor = firstNameEdit;
                break;
            case R.id.activity_account_setting_btnEditLastName:
                if (firstNameEdit.getVisibility() == View.VISIBLE) {
                    firstname.setText(firstNameEdit.getText().toString());
                    firstNameEdit.setVisibility(View.GONE);
                    firstname.setVisibility(View.VISIBLE);
                }
                originText = lastname;
                editor = lastNameEdit;
                break;
            case R.id.activity_account_setting_btnSubmit:
                // When there is no connection the click does nothing at all. Validation checks the
                // TextViews, not the editors, so typed text counts only once Done or a switch of
                // editors has committed it.
                if (Common.isOnConnect(getApplicationContext())) {
                    if (firstname.getText().toString().trim().equalsIgnoreCase("")) {
                        Common.showToast(getApplicationContext(), getString(R.string.account_first_name));
                    } else if (lastname.getText().toString().trim().equalsIgnoreCase("")) {
                        Common.showToast(getApplicationContext(), getString(R.string.account_last_name));
                    } else {
                        progressDialog.setMessage(getString(R.string.submitting_data));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        new SubmitUserDetail().execute();
                    }
                }
                break;

            default:
                break;
        }
        // originText and editor are set only for the two edit buttons, which is why this block
        // uses the same ids as its guard.
        if (v.getId() == R.id.activity_account_setting_btnEditFirstName || v.getId() == R.id.activity_account_setting_btnEditLastName) {
            originText.setVisibility(View.GONE);
            editor.setVisibility(View.VISIBLE);
            editor.setText(originText.getText());
            // Puts the caret after the copied text, e.g. after the third character of "Ann", so
            // typing appends.
            editor.setSelection(editor.getText().length());
            editor.requestFocus();
            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Does the copy-back only for IME_ACTION_DONE, but the submit-button check below runs on every
     * editor action. Returning false lets the default handling proceed as well.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        EditText editor = null;
        TextView destText = null;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // No default branch is needed: only the two name editors register this listener, so
            // destText and editor are always set here.
            switch (v.getId()) {
                case R.id.activity_account_setting_firstNameEdit:
                    editor = firstNameEdit;
                    destText = firstname;
                    break;
                case R.id.activity_account_setting_lastNameEdit:
                    editor = lastNameEdit;
                    destText = lastname;
                    break;
            }
            destText.setText(editor.getText().toString());
            editor.setText("");
            editor.setVisibility(View.GONE);
            destText.setVisibility(View.VISIBLE);
        }
        // Example: stored names are "Ann" and "Lee". Changing the first name to "Anna" fails the
        // first equals, so submit is shown; changing it back to "Ann" hides it again. The
        // comparison is case-sensitive, unlike the empty-name checks in onClick.
        if (firstname.getText().toString().equals(userDetail.getString(TVBConst.USER_FIRSTNAME, "")) &&
                lastname.getText().toString().equals(userDetail.getString(TVBConst.USER_LASTNAME, ""))) {
            btnSubmit.setVisibility(View.GONE);
        } else {
            btnSubmit.setVisibility(View.VISIBLE);
        }
        return false;
    }

    private class GetUserDetail extends AsyncTask<String, Void, Boolean> {

        /**
         * Any exception from the API call counts the same as a false result, so the Boolean is
         * never null when onPostExecute unboxes it.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = false;
            try {
                b = tvbAPI.getUserDetail(getApplicationContext());
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            progressDialog.dismiss();
            if (response) {
                initComponents();
            } else {
                // On failure the error is shown and the activity finishes, so the details screen
                // never appears without data.
                onError(getString(R.string.account_error_message));
                finish();
            }
        }
    }

    /**
     * Sends the current first and last names and returns the raw response body to onPostExecute,
     * or an empty string when the request fails or yields no body.
     */
    public class SubmitUserDetail extends AsyncTask<Void, byte[], String> {
        String uploadURL;
        HttpPost httppost;

        @Override
        protected String doInBackground(Void... arg) {
            // The token goes both into the access_token query parameter and into the Bearer header
            // below.
            uploadURL = TVBroadcastAPI.URL_BASE + "user/detail?" + String.format("access_token=%s&opt_pretty=1", tvbAPI.getToken());
            httppost = new HttpPost(uploadURL);
            // Log the endpoint without the access token
            String logURL = TVBroadcastAPI.URL_BASE + "user/detail";
            Log.d("USERDETAIL", logURL);
            Crashlytics.log(Log.DEBUG, "USERDETAIL", logURL);
            httppost.setHeader("Authorization", "Bearer " + tvbAPI.getToken());
            try {
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("firstname", new StringBody(firstname.getText().toString()));
                entity.addPart("lastname", new StringBody(lastname.getText().toString()));
                httppost.setEntity(entity);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return executeRequest(httppost);
        }

        /**
         * Reads the whole body line by line and rejoins the lines with the platform line
         * separator, so a one-line reply "{...}" comes back as "{...}" plus a trailing separator.
         * Encoding, protocol, state and I/O failures are printed and leave the empty string as the
         * result.
         */
        private String executeRequest(HttpRequestBase requestBase) {
            String responseString = "";
            HttpResponse httpResponse;
            InputStream inputStream = null;
            HttpClient defaultClient = new DefaultHttpClient();
            try {
                httpResponse = defaultClient.execute(requestBase);
                if (httpResponse != null) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    if (httpEntity != null) {
                        inputStream = httpEntity.getContent();
                        if (inputStream != null) {
                            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                            String line = reader.readLine(), content = "";
                            while (line != null) {
                                content += line + System.getProperty("line.separator");
                                line = reader.readLine();
                            }
                            reader.close();
                            if (content.length() > 0) {
                                responseString = content;
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing here also covers a failure during reading, before reader.close is
                // reached.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A new client is created for every request, so its connection manager is shut down
            // once the body has been read or the attempt has failed.
            defaultClient.getConnectionManager().shutdown();
            return responseString;
        }

        /**
         * An empty response makes the JSONObject constructor throw, which lands in the catch and
         * reaches onError with the exception message. A reply without a status key only dismisses
         * the dialog.
         */
        @Override
        protected void onPostExecute(String response) {
            try {
                progressDialog.dismiss();
                JSONObject responseElm = new JSONObject(response);
                if (responseElm.has("status")) {
                    if (responseElm.getString("status").equalsIgnoreCase("success")) {
                        // Saving the submitted names makes them the new baseline for
                        // onEditorAction's comparison, which is why the submit button is hidden
                        // right after.
                        SharedPreferences.Editor editor = userDetail.edit();
                        editor.putString(TVBConst.USER_FIRSTNAME, firstname.getText().toString());
                        editor.putString(TVBConst.USER_LASTNAME, lastname.getText().toString());
                        editor.commit();
                        btnSubmit.setVisibility(View.GONE);
                        dialogBox(getString(R.string.account_update_success));
                    } else {
                        dialogBox(getString(R.string.account_update_failed));
                    }
                }
            } catch (Exception e) {
                onError(getString(R.string.account_update_error) + " " + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the slide animation for the activity transition that is pending as this screen is
        // paused.
        overridePendingTransition(R.anim.grow_from_left, R.anim.shrink_to_right);
    }
}
