/*
 * Lets a user request a password reset by entering a username or an email address and submitting
 * it. A background AsyncTask calls resetPassword, putting the text in the email slot when it
 * matches the email pattern and in the username slot otherwise. It then shows a dialog with the
 * outcome, and confirming a success opens FrontActivity with isForgot set and finishes this
 * screen. isKeyboardShown records whether this screen has the soft keyboard open, so each
 * toggleSoftKeyBoard call opens or closes it as intended. isRunning and the stored task keep one
 * request in flight at a time.
 */
package com.telmerix.rtvbroadcaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.CustomTitle;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;

import java.util.HashMap;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends TVBActionBarActivity implements
        View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private EditText txtUserEmail;
    private Button btnSubmit;
    private Button backButton;
    /**
     * toggleSoftKeyBoard flips the keyboard state, so every path checks and updates this flag
     * before toggling, so that hiding never opens it by mistake.
     */
    private boolean isKeyboardShown = false;
    private boolean isRunning;
    /**
     * Kept so onStop can cancel a request that has not finished.
     */
    private AsyncTask<Void, Void, HashMap<String, String>> process;

    private TVBroadcastAPI tvBroadcastAPI;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started before any of the Crashlytics.log calls made in onPostExecute.
        Crashlytics.start(this);
        isRunning = false;
        tvBroadcastAPI = TVBroadcastAPI.getInstance(getApplicationContext());
        setContentView(R.layout.activity_forgot_password);



        CustomTitle header = (CustomTitle)findViewById(R.id.activity_forgot_password_header);
        // The title and back button are looked up inside the CustomTitle header view.
        TextView headerTitle = (TextView) header.findViewById(R.id.tvb_header_title);
        headerTitle.setText(getResources().getString(R.string.title_forgot_password));

        txtUserEmail = (EditText)findViewById(R.id.activity_forgot_password_useremail);
        txtUserEmail.setOnClickListener(this);
        txtUserEmail.setOnFocusChangeListener(this);
        txtUserEmail.setOnEditorActionListener(this);

        btnSubmit = (Button) findViewById(R.id.activity_forgot_password_submit);
        btnSubmit.setOnClickListener(this);

        backButton = (Button) header.findViewById(R.id.tvb_mainstyle_layout_btnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Go the previous screen. This hides the keyboard on back pressed.
                if (isKeyboardShown) {
                    Common.toggleSoftKeyBoard(getApplicationContext());
                    isKeyboardShown = false;
                }
                finish();
            }
        });
    }

    private boolean isEmail(String email){
        Pattern pattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        return pattern.matcher(email).matches();
    }

    @Override
    public void onClick(View v) {

        // A click on the text field only records that the keyboard is up; any other view
        // registered here, which is the submit button, starts a request.
        if(v.getId()== R.id.activity_forgot_password_useremail){
            isKeyboardShown = true;
        } else {
            // isRunning blocks a second request while one is in flight. The OK button on the
            // failure dialog resets it, as does onStop when it cancels the request. On success
            // the activity finishes.
            if (Common.isConnect(getApplicationContext()) && !isRunning) {
                if (isKeyboardShown) {
                    Common.toggleSoftKeyBoard(getApplicationContext());
                    isKeyboardShown = false;
                }

                // Empty input gets an error message instead of a request.
                if(txtUserEmail!= null && txtUserEmail.getText().length() != 0) {
                    isRunning = true;

                    // This dialog is dismissed either in onPostExecute or, if the request is
                    // cancelled, in onStop.
                    progressDialog = Common.showProgressDialog(context, getString(R.string.processing));

                    process = new AsyncTask<Void, Void, HashMap<String, String>>() {
                        @Override
                        protected HashMap<String, String> doInBackground(Void... params) {
                            // The field is read on the background thread; any exception leaves
                            // response null, and onPostExecute treats that as a failure with the
                            // generic message.
                            HashMap<String, String> response = null;
                            try {
                                if(isEmail(txtUserEmail.getText().toString())){
                                    // The text goes in the second argument when it looks like an
                                    // email and in the first otherwise, with an empty string in
                                    // the other slot.
                                    response = tvBroadcastAPI.resetPassword("", txtUserEmail.getText().toString());
                                }else {
                                    response = tvBroadcastAPI.resetPassword(txtUserEmail.getText().toString(), "");
                                }
                            } catch (Exception e) {
                                return response;
                            }
                            return response;
                        }

                        @Override
                        protected void onPostExecute(HashMap<String, String> result) {
                            progressDialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);

                            View customView = getLayoutInflater().inflate(R.layout.dialog_box, null);
                            TextView txtTitle = (TextView) customView.findViewById(R.id.dialog_box_title);
                            TextView txtInfo = (TextView) customView.findViewById(R.id.dialog_box_info);
                            txtInfo.setGravity(Gravity.CENTER);
                            builder.setView(customView);

                            Log.d("tvb_forgot_password_process", "Check if response return 'ok' or 'err' status");
                            Crashlytics.log(Log.DEBUG, "tvb_forgot_password_process", "Check if response return 'ok' or 'err' status");

                            // A null result or status err shows the failure title with the
                            // server's message, or the generic message for null; pressing OK
                            // clears isRunning so the user can submit again.
                            if (result == null || result.get(TVBroadcastAPI.RESPONSE_STATUS).equals("err")) {
                                Log.d("tvb_forgot_password_process", "Response status is ERROR");
                                Crashlytics.log(Log.DEBUG, "tvb_forgot_password_process", "Response status is ERROR");
                                String strResult;
                                if (result == null) {
                                    strResult = getString(R.string.forgot_password_failed_msg);
                                } else {
                                    strResult = result.get(TVBroadcastAPI.RESPONSE_MSG);
                                }
                                txtTitle.setText(getString(R.string.forgot_password_failed_title));
                                txtInfo.setText(strResult);
                                builder.setPositiveButton(getString(R.string.button_ok_caps), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        isRunning = false;
                                    }
                                });
                            } else if (result.get(TVBroadcastAPI.RESPONSE_STATUS).equals("ok")) {
                                Log.d("tvb_forgot_password_process", "Response status is OK");
                                Crashlytics.log(Log.DEBUG, "tvb_forgot_password_process", "Response status is OK");
                                txtTitle.setText(getString(R.string.forgot_password_success_title));
                                txtInfo.setText(getString(R.string.forgot_password_success_msg));
                                builder.setPositiveButton(getString(R.string.button_ok_caps), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent frontActivity = new Intent(ForgotPasswordActivity.this, FrontActivity.class);
                                        frontActivity.putExtra("isForgot", true);
                                        startActivity(frontActivity);
                                        finish();
                                    }
                                });
                            }
                            // The dialog is built from the custom layout filled in above and shown
                            // in every branch.
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    };

                    process.execute();
                }else {
                    onError("Username or email is required");
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // A cancelled AsyncTask does not deliver onPostExecute, so no result dialog appears after
        // the screen stops. Its progress dialog goes here, and a later submit sends a new request.
        if(process != null) {
            // Only a request that is still running is cancelled; a finished one has already
            // dismissed its own dialog.
            if(process.getStatus() == AsyncTask.Status.RUNNING) {
                process.cancel(true);
                progressDialog.dismiss();
                isRunning = false;
            }
        }
        super.onStop();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false lets the default Done handling close the keyboard, so only the flag is
        // cleared here.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            isKeyboardShown=false;
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Opens the keyboard on gaining focus unless the flag says it is already open, so a second
        // toggle cannot close it.
        if(hasFocus && !isKeyboardShown){
            isKeyboardShown = true;
            Common.toggleSoftKeyBoard(getApplicationContext());
        }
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
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {

    }

    @Override
    protected int getMenu() {
        // An empty menu, in line with isEnableSearch returning false below.
        return R.menu.menu_empty;
    }

    @Override
    protected boolean isActionBarShow() {
        return true;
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
    protected String getActionBarTitle() {
        return getString(R.string.title_forgot_password);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The keyboard is hidden on pause so it does not stay open over the next screen, and then
        // the back transition runs.
        if (isKeyboardShown) {
            Common.toggleSoftKeyBoard(getApplicationContext());
            isKeyboardShown = false;
        }

        onBackTransitionActivity();
    }
}
