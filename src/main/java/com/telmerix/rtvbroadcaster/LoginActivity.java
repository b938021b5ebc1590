/*
 * Login screen that checks the typed username and password, runs a password-grant token request in
 * the background, and either returns a success result to the caller or explains the failure. The
 * activity is the click, focus, editor-action and checkbox listener for its own widgets. A shared
 * keyboard flag lets the buttons close the soft keyboard once before they act. The login button
 * leads to GetOAuthAccessToken, whose result goes to loginSuccess or loginFailed. Registration is
 * started for a result, and a matching result code shows a confirmation dialog.
 */
package com.telmerix.rtvbroadcaster;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.CustomTitle;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;

import java.util.HashMap;

public class LoginActivity extends TVBActionBarActivity 
							implements OnClickListener,OnFocusChangeListener, OnEditorActionListener,OnCheckedChangeListener {

	CustomTitle header;
	/**
	 * Used both as the request code when RegisterActivity is started and as the result code that
	 * onActivityResult compares against.
	 */
	public static int REGISTER_OK = 100;
	
	private EditText txtUsername, txtPassword;
	private CheckBox cbHideShowPassword;
	/**
	 * Common.toggleSoftKeyBoard is only called while this flag is true, and the flag is cleared
	 * first, so a second button press does not toggle the keyboard again.
	 */
	private boolean isKeyboardShown = false;
	private Button btnLogin, btnRegister, btnForgotPassword,backButton;
	/**
	 * Read from the launching intent's "isTokenMissing" extra, false when it is absent; when true,
	 * onCreate shows the expired-session dialog.
	 */
	private boolean isTokenMissing;

	/**
	 * Written in GetOAuthAccessToken.doInBackground before the token request, then read on the UI
	 * thread by loginSuccess and loginFailed to choose the pending-user paths.
	 */
	private Boolean isPendingUser = false;

	@Override
	protected void onResume() {
		
		super.onResume();
		// The flag is reset and both fields lose focus. Because onFocusChange ignores focus loss,
		// the flag stays false until a field is touched or focused again.
		isKeyboardShown = false;
		
		txtUsername.clearFocus();
		txtPassword.clearFocus();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_login);
        
        tvbAPI.setCloseActivity(false);
        
        isTokenMissing = getIntent().getBooleanExtra("isTokenMissing",false);
        
        //init views
        
        txtUsername = (EditText) findViewById(R.id.activity_login_username);
        // Both text fields send clicks, focus gains and editor actions here, so any of these can
        // set or clear the keyboard flag.
        txtUsername.setOnClickListener(this);
        txtUsername.setOnFocusChangeListener(this);
        txtUsername.setOnEditorActionListener(this);
                
        txtPassword = (EditText) findViewById(R.id.activity_login_password);
        txtPassword.setOnFocusChangeListener(this);
        txtPassword.setOnClickListener(this);
        txtPassword.setOnEditorActionListener(this);
        
        cbHideShowPassword = (CheckBox)findViewById(R.id.activity_login_hide_show_password);
        cbHideShowPassword.setOnCheckedChangeListener(this);
        
        btnLogin = (Button) findViewById(R.id.activity_login_btnLogIn);
        btnLogin.setOnClickListener(this);
        ((TextView)findViewById(R.id.server_name)).setText(TVBProperties.getServer(getApplicationContext()).getServerName());
        
        btnRegister = (Button) findViewById(R.id.activity_login_btnRegister);
        btnRegister.setOnClickListener(this);
        
        btnForgotPassword = (Button) findViewById(R.id.activity_login_forgot_password);
        btnForgotPassword.setOnClickListener(this);
        
        header = (CustomTitle) findViewById(R.id.customTitle1);
		TextView headerTitle = (TextView) header.findViewById(R.id.tvb_header_title);
		headerTitle.setText(getResources().getString(R.string.title_log_in));
		
		backButton = (Button) header.findViewById(R.id.tvb_mainstyle_layout_btnBack);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Runs after the views are bound, so the expired-session dialog appears over the finished
		// login screen.
		if(isTokenMissing){
			dialogBox(getString(R.string.expired_session_title), getString(R.string.expired_session_msg));
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.activity_login_username:
			
			isKeyboardShown = true;
			
			
			break;
		case R.id.activity_login_password:
			
			isKeyboardShown = true;
			
			break;
		case R.id.activity_login_forgot_password:
			
			if(isKeyboardShown){
				
				isKeyboardShown = false;
				
				Common.toggleSoftKeyBoard(getApplicationContext());
			}
			
			Intent forgotPasswordActivity = new Intent(this,ForgotPasswordActivity.class);
			startActivity(forgotPasswordActivity);
			
			break;
			
		case R.id.activity_login_btnLogIn:
			

			if(isKeyboardShown){
				
				isKeyboardShown = false;
				
				Common.toggleSoftKeyBoard(getApplicationContext());
			}
			
			if (txtUsername.getText().toString().trim().equals("")) {

				onError(getString(R.string.insert_username));
				
				return;
			}
			
			if (txtPassword.getText().toString().trim().equals("")) {

				onError(getString(R.string.insert_password));
				
				return;
			}
			
			// With no connection, the error goes through the Exception overload of onError, and no
			// progress dialog or task is started.
			if(!Common.isConnect(this)){
				
				onError(new Exception());
				return;
			}

			// progressDialog is the inherited field that GetOAuthAccessToken.onPostExecute
			// dismisses when the request ends.
			progressDialog = Common.showProgressDialog(context,
					getString(R.string.log_in));

			// The array order is username then password, and it is passed unchanged to
			// doTokenRequest as the grant parameters.
			new GetOAuthAccessToken()
					.execute(new String[] { txtUsername.getText().toString(),
							txtPassword.getText().toString() });
			
			break;
			
		case R.id.activity_login_btnRegister:
			
			if(isKeyboardShown){
				
				isKeyboardShown = false;
				
				Common.toggleSoftKeyBoard(getApplicationContext());
			}
						
			Intent registerActivity = new Intent(this,RegisterActivity.class);
			// The dialog in onActivityResult depends on the result code RegisterActivity returns,
			// not on this request code.
			startActivityForResult(registerActivity,REGISTER_OK);
			
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Applies the fade animations to the transition as this screen pauses, for example when
		// another activity opens or this one finishes.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}
	
	
	@SuppressWarnings("deprecation")
	private void loginFailed(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		View customView = getLayoutInflater().inflate(R.layout.dialog_box, null);
		
		builder.setView(customView);
		
		TextView txtTitle = (TextView)customView.findViewById(R.id.dialog_box_title);
		
		txtTitle.setBackgroundColor(Color.parseColor("#e84e40"));
		
		TextView txtInfo = (TextView)customView.findViewById(R.id.dialog_box_info);
		
		txtInfo.setGravity(Gravity.CENTER);
		
		// For a pending account, the message ends with the stored email for the typed username,
		// and the positive button offers to resend the activation.
		if(isPendingUser){
			
			txtTitle.setText(getString(R.string.log_in_pending_msg_title));
			
			txtInfo.setText(getString(R.string.log_in_pending_msg)+tvbDatabase.getPendingUserEmail(txtUsername.getText().toString()));
			
			builder.setPositiveButton(getString(R.string.log_in_resend_activation), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					new AsyncTask<Void, Void, HashMap<String,String>>() {

						@Override
						protected void onPreExecute() {
							
							// A new non-cancelable dialog replaces the shared progressDialog
							// field, so the user waits until onPostExecute dismisses it.
							progressDialog = new ProgressDialog(LoginActivity.this);
							progressDialog.setMessage(getString(R.string.log_in_send_activation_link));
							progressDialog.setCancelable(false);
							progressDialog.show();
							
						}
						
						@Override
						protected HashMap<String, String> doInBackground(Void... params) {
							
							return tvbAPI.resendActivation(tvbDatabase.getPendingUserUsername(txtUsername.getText().toString()));
						}
						
						@Override
						protected void onPostExecute(HashMap<String, String> result) {
							
							progressDialog.dismiss();
							
							// A null response and any status other than "ok" both show the same
							// activation-failed message.
							if(result == null){
								
								onError(getString(R.string.log_in_resend_activation),getString(R.string.log_in_activation_sent_failed));
								
								return;
							}
							
							if(result.get(TVBroadcastAPI.RESPONSE_STATUS).equals("ok")){
								
								dialogBox(getString(R.string.log_in_resend_activation), getString(R.string.log_in_activation_sent));
							}else{
								
								onError(getString(R.string.log_in_resend_activation),getString(R.string.log_in_activation_sent_failed));
							}
						}
					}.execute();
					
				}
			});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();

		}else{
			
			// The API's last error text is lowercased, then matched by keyword in order, and the
			// first match wins. For example, "connection timeout" becomes the no-connection
			// message. "invalid_username" becomes the invalid-login message only if none of the
			// earlier keywords appear. Anything else becomes the generic failure message.
			String msg = tvbAPI.getErrorMessage().toLowerCase();
			
			String title = getString(R.string.log_in_failed_title);
			
			if (msg.contains(".com") || msg.contains("timeout") || msg.contains("connection")) {
				
				msg = getString(R.string.no_connection);
			}else if(msg.contains("invalid_username")){
				
				msg = getString(R.string.log_in_invalid_msg);
				
			}else{
				
				msg = getString(R.string.log_in_failed_msg);
				
			}	
			
			onError(title,msg);
		}
		
	}
	
	private class GetOAuthAccessToken extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The pending-user lookup runs before the token request, so loginFailed and
			// loginSuccess can rely on it when onPostExecute runs.
			isPendingUser = tvbDatabase.isPendingUser(txtUsername.getText().toString());
			return tvbAPI.doTokenRequest(0, TVBroadcastAPI.PostRequestType.REQUEST_PASSWORD_GRANT,params);
		}

		@Override
		protected void onPostExecute(Boolean response) {
			
			progressDialog.dismiss();
			
			// On success, the credentials are saved from tvbAPI before loginSuccess finishes the
			// activity.
			if (response) {
				Common.saveCredentialDataToSharedPreference(getApplicationContext(), tvbAPI);
				loginSuccess();
			}else {
				loginFailed();
			}
			
		}
		
	}
	
	private void loginSuccess(){
		
		// A successful login for a username that has a pending record removes that record from the
		// local database.
		if(isPendingUser){
			
			tvbDatabase.deletePendingUser(txtUsername.getText().toString());
		}
		
		Intent i = new Intent();
		// The caller receives RESULT_OK with CHANGED set to true, and the activity finishes.
		i.putExtra("CHANGED", true);
		setResult(RESULT_OK,i);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only resultCode is checked, so any activity started for a result that returns 100
		// triggers the registration-done dialog.
		if(resultCode == LoginActivity.REGISTER_OK){
			
			dialogBox(getString(R.string.log_in_register_done_title), getString(R.string.log_in_register_done_msg));
		}
		
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		// The flag is set when a field gains focus. Losing it, as the clearFocus calls in onResume
		// do, leaves the flag as it is.
		if (hasFocus)
			isKeyboardShown = true;
		
	}

	@Override 
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 

	      // The Done key clears the flag. Returning false leaves the event unconsumed, so the
	      // editor's default Done handling still runs.
	      if (actionId == EditorInfo.IME_ACTION_DONE) { 

	    	  isKeyboardShown = false;
	      } 
	    
	      return false; 
	}
	

	/**
	 * Overrides of the base activity's hooks: no search, an empty menu, the action bar shown, no
	 * parent activity, and the login title.
	 */
	@Override
	protected boolean isEnableSearch() {
		return false;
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
	protected boolean isNoParentActivity() {
		return true;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.title_log_in);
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
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked masks the password. Checked uses HideReturnsTransformationMethod, which shows
		// the characters as typed.
		txtPassword.setTransformationMethod(!isChecked ? PasswordTransformationMethod.getInstance()
				: HideReturnsTransformationMethod.getInstance());
		// Puts the cursor at the end of the password after the transformation changes.
		txtPassword.setSelection(txtPassword.getText().length());
	}
	
}
