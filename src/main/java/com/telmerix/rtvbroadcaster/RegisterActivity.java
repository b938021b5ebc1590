/*
 * Runs the account sign-up screen: six text fields and a school spinner are checked locally, then
 * sent through tvbAPI on a background task. An "ok" reply stores the user as pending in
 * TVBDatabase and returns LoginActivity.REGISTER_OK. An "err" reply is a JSON object of per-field
 * messages, which become error or ok marks beside each field; tapping an error mark shows its
 * message in a QuickAction popup. The school list loads lazily and is requested again on each
 * click and focus change until the spinner has items. Common.toggleSoftKeyBoard is called as a
 * toggle, so every handler reads isKeyboardShown before calling it and flips the flag after.
 */
package com.telmerix.rtvbroadcaster;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.lib.popup.QuickAction;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.schools.School;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity Register to register our apps
 */
public class RegisterActivity extends TVBActionBarActivity implements
		View.OnClickListener, TextView.OnEditorActionListener,
		View.OnFocusChangeListener {

	/**
	 * Prev and Next shift its scroll position by the height of actionBarLayout.
	 */
	private ScrollView svScroll;
	private EditText txtUsername;
	/**
	 * Each field has an error mark and an ok mark, and after an error reply exactly one of each
	 * pair is visible. The error mark's content description holds the server message that onClick
	 * shows in a popup.
	 */
	private ImageView ivUsernameErr, ivPasswordErr, ivPasswordConfErr,
			ivFirstnameErr, ivLastnameErr, ivEmailErr, ivUsernameOk,
			ivPasswordOk, ivPasswordConfOk, ivFirstnameOk, ivLastnameOk,
			ivEmailOk;
	private EditText txtPassword;
	private EditText txtPasswordConf;
	private EditText txtFirstname;
	private EditText txtLastname;
	private EditText txtEmail;
	private Spinner spnSchool;
	private RelativeLayout actionBarLayout;
	private Button btnNext;
	private Button btnPrev;
	private Button btnDone;
	private Button btnSubmit;
	/**
	 * Starts true, and onResume sets it true as well, so the first hide request calls the toggle.
	 */
	private boolean isKeyboardShown = true;

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on each return to the screen, matching onPause, which hides the keyboard and
		// clears the flag.
		isKeyboardShown = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_register);
		svScroll = (ScrollView) findViewById(R.id.activity_register_scroll);

		txtUsername = (EditText) findViewById(R.id.activity_register_username);
		// Every text field sends clicks, IME actions and focus changes to this activity. A click
		// on a field falls through to the default branch of onClick, which marks the keyboard as
		// shown.
		txtUsername.setOnClickListener(this);
		txtUsername.setOnEditorActionListener(this);
		txtUsername.setOnFocusChangeListener(this);

		txtPassword = (EditText) findViewById(R.id.activity_register_password);
		txtPassword.setOnClickListener(this);
		txtPassword.setOnEditorActionListener(this);
		txtPassword.setOnFocusChangeListener(this);

		txtPasswordConf = (EditText) findViewById(R.id.activity_register_password_conf);
		txtPasswordConf.setOnEditorActionListener(this);
		txtPasswordConf.setOnClickListener(this);
		txtPasswordConf.setOnFocusChangeListener(this);

		txtFirstname = (EditText) findViewById(R.id.activity_register_firstname);
		txtFirstname.setOnEditorActionListener(this);
		txtFirstname.setOnClickListener(this);
		txtFirstname.setOnFocusChangeListener(this);

		txtLastname = (EditText) findViewById(R.id.activity_register_lastname);
		txtLastname.setOnEditorActionListener(this);
		txtLastname.setOnClickListener(this);
		txtLastname.setOnFocusChangeListener(this);

		txtEmail = (EditText) findViewById(R.id.activity_register_email);
		txtEmail.setOnEditorActionListener(this);
		txtEmail.setOnClickListener(this);
		txtEmail.setOnFocusChangeListener(this);
		spnSchool = (Spinner) findViewById(R.id.activity_register_school);
		// Tapping the spinner hides the keyboard first. Returning false leaves the touch
		// unconsumed, so the spinner still opens its list.
		spnSchool.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (RegisterActivity.this.isKeyboardShown) {
					RegisterActivity.this.isKeyboardShown = false;
					Common.toggleSoftKeyBoard(RegisterActivity.this
							.getApplicationContext());
				}
				return false;
			}
		});

		ivUsernameErr = (ImageView) findViewById(R.id.activity_register_username_error);
		// Tapping an error mark shows its stored message in a popup.
		ivUsernameErr.setOnClickListener(this);

		ivPasswordErr = (ImageView) findViewById(R.id.activity_register_password_error);
		ivPasswordErr.setOnClickListener(this);

		ivPasswordConfErr = (ImageView) findViewById(R.id.activity_register_password_conf_error);
		ivPasswordConfErr.setOnClickListener(this);

		ivFirstnameErr = (ImageView) findViewById(R.id.activity_register_firstname_error);
		ivFirstnameErr.setOnClickListener(this);

		ivLastnameErr = (ImageView) findViewById(R.id.activity_register_lastname_error);
		ivLastnameErr.setOnClickListener(this);

		ivEmailErr = (ImageView) findViewById(R.id.activity_register_email_error);
		ivEmailErr.setOnClickListener(this);

		ivUsernameOk = (ImageView) findViewById(R.id.activity_register_username_ok);
		// Ok marks have no case of their own in onClick, so tapping one only sets isKeyboardShown
		// to true through the default branch.
		ivUsernameOk.setOnClickListener(this);

		ivPasswordOk = (ImageView) findViewById(R.id.activity_register_password_ok);
		ivPasswordOk.setOnClickListener(this);

		ivPasswordConfOk = (ImageView) findViewById(R.id.activity_register_password_conf_ok);
		ivPasswordConfOk.setOnClickListener(this);

		ivFirstnameOk = (ImageView) findViewById(R.id.activity_register_firstname_ok);
		ivFirstnameOk.setOnClickListener(this);

		ivLastnameOk = (ImageView) findViewById(R.id.activity_register_lastname_ok);
		ivLastnameOk.setOnClickListener(this);

		ivEmailOk = (ImageView) findViewById(R.id.activity_register_email_ok);
		ivEmailOk.setOnClickListener(this);

		// Its height is the step by which Prev and Next scroll svScroll.
		actionBarLayout = (RelativeLayout) findViewById(R.id.activity_register_action_bar);

		btnSubmit = (Button) findViewById(R.id.activity_register_submit);
		btnSubmit.setOnClickListener(this);

		btnPrev = (Button) findViewById(R.id.activity_register_prev);
		btnPrev.setOnClickListener(this);

		// onEditorAction clicks this button to move to the following field.
		btnNext = (Button) findViewById(R.id.activity_register_next);
		btnNext.setOnClickListener(this);

		btnDone = (Button) findViewById(R.id.activity_register_done);
		btnDone.setOnClickListener(this);

		// get school list if we don't have it yet
		Crashlytics.log(Log.DEBUG, "tvb_registration_process",
				"Start Get School Data");
		this.getSchoolList();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		// get school list if we don't have it yet
		this.getSchoolList();
		// getSchoolList runs on every click, so a list that failed to load is requested again
		// whenever the user taps anything.
		switch (view.getId()) {
		case R.id.activity_register_username_error:
		case R.id.activity_register_password_error:
		case R.id.activity_register_password_conf_error:
		case R.id.activity_register_firstname_error:
		case R.id.activity_register_lastname_error:
		case R.id.activity_register_email_error:
			// The popup text is the server message stored in this mark's content description by
			// the error branch of the registration task below; a mark that branch never filled
			// keeps whatever description it had before.
			QuickAction popup = new QuickAction(this);
			popup.setText(view.getContentDescription().toString());
			popup.show(view);
			break;
		case R.id.activity_register_submit:
			// hide soft keyboard
			if (this.isKeyboardShown) {
				this.isKeyboardShown = false;
				Common.toggleSoftKeyBoard(getApplicationContext());
			}

			// When offline, nothing is sent and no message is shown, though the keyboard has
			// already been hidden.
			if (Common.isOnConnect(getApplicationContext())) {
				// onCheckField only tests that values are present, and no other check is made
				// here; the server's reply supplies the per-field messages used below.
				if (onCheckField()) {
					Crashlytics.log(Log.DEBUG, "tvb_registration_process",
							"Submit Registration started");
					// Execute registration in Async task
					new AsyncTask<Void, Void, HashMap<String, String>>() {

						@Override
						protected void onPreExecute() {
							// progressDialog is an inherited field, and it is dismissed at the end
							// of onPostExecute on every path that returns normally.
							progressDialog = Common.showProgressDialog(
									RegisterActivity.this.context,
									RegisterActivity.this.getString(R.string.wait));
						}

						@Override
						protected HashMap<String, String> doInBackground(
								Void... params) {
							// The cast relies on the adapter being SchoolAdapter, whose getItem
							// returns School; onCheckField has already rejected a null selection.
							School school = (School) spnSchool
									.getSelectedItem();
							Crashlytics
									.log(Log.DEBUG,
											"tvb_registration_process",
											"Sent with school ID "
													+ school.getSchoolId());

							// Sends all six field values, the confirmation included, and the
							// school id. The returned map is then read by its status and message
							// keys.
							return tvbAPI
									.registrations(txtUsername.getText()
											.toString(), txtPassword.getText()
											.toString(), txtPasswordConf
											.getText().toString(), txtFirstname
											.getText().toString(), txtLastname
											.getText().toString(), txtEmail
											.getText().toString(), school
											.getSchoolId());
						}

						protected void onPostExecute(HashMap<String, String> result) {
							Crashlytics
									.log(Log.DEBUG,
											"tvb_registration_process",
											"Check if response return 'ok' or 'err' status");
							// The reply is acted on only if the device is still online; otherwise
							// only the dialog is dismissed.
							if (Common.isOnConnect(getApplicationContext())) {
								// A null map is reported as a general error. A status other than
								// "ok" or "err" changes nothing on screen.
								if (result == null) {
									// Alert registration error
									RegisterActivity.this
											.onError("Process Registration Error");
								} else if (result
										.get(TVBroadcastAPI.RESPONSE_STATUS)
										.equals("ok")) {
									// response status OK
									// insert pending user
									TVBDatabase
											.getInstance(getApplicationContext())
											.open()
											.insertPendingUser(
													txtUsername.getText()
															.toString(),
													txtEmail.getText()
															.toString());

									// return data as login enabled
									Intent returnIntent = new Intent();
									// The caller receives LoginActivity.REGISTER_OK with an empty
									// intent. The username and email are kept only in the
									// pending-user row inserted above.
									setResult(LoginActivity.REGISTER_OK,
											returnIntent);
									finish();
								} else if (result
										.get(TVBroadcastAPI.RESPONSE_STATUS)
										.equals("err")) {
									// Response status ERR
									Crashlytics
											.log(Log.DEBUG,
													"tvb_registration_process",
													"Response status is error");
									Crashlytics
											.log(Log.DEBUG,
													"tvb_registration_process",
													"Parsing 'msg' error response");
									try {
										// The message is itself a JSON object keyed by field name,
										// and getString throws JSONException when a key is
										// missing. For example, {"username":"taken"} with no
										// password key shows the username error mark, leaves every
										// later mark hidden, and then reaches onError(e).
										JSONObject errorMsg = new JSONObject(
												result.get(TVBroadcastAPI.RESPONSE_MSG));

										Crashlytics
												.log(Log.DEBUG,
														"tvb_registration_process",
														"Set any error to each fields");
										// set visibility to gone to all error
										// image
										ivUsernameErr
												.setVisibility(View.GONE);
										ivPasswordErr
												.setVisibility(View.GONE);
										ivPasswordConfErr
												.setVisibility(View.GONE);
										ivFirstnameErr
												.setVisibility(View.GONE);
										ivLastnameErr.setVisibility(View.GONE);
										ivEmailErr.setVisibility(View.GONE);

										// set visibility to gone to all ok image
										ivUsernameOk.setVisibility(View.GONE);
										ivPasswordOk.setVisibility(View.GONE);
										ivPasswordConfOk
												.setVisibility(View.GONE);
										ivFirstnameOk.setVisibility(View.GONE);
										ivLastnameOk.setVisibility(View.GONE);
										ivEmailOk.setVisibility(View.GONE);

										// An empty string means the field passed. For example,
										// "username":"taken" with "password":"" shows the username
										// error mark holding the text taken, plus the password ok
										// mark.
										if (!(errorMsg.getString("username"))
												.isEmpty()) {
											ivUsernameErr
													.setVisibility(View.VISIBLE);
											ivUsernameErr
													.setContentDescription(errorMsg
															.getString("username"));
										} else {
											ivUsernameOk
													.setVisibility(View.VISIBLE);
										}

										if (!(errorMsg.getString("password"))
												.isEmpty()) {
											ivPasswordErr
													.setVisibility(View.VISIBLE);
											ivPasswordErr
													.setContentDescription(errorMsg
															.getString("password"));
										} else {
											ivPasswordOk
													.setVisibility(View.VISIBLE);
										}

										if (!(errorMsg
												.getString("password_conf"))
												.isEmpty()) {
											ivPasswordConfErr
													.setVisibility(View.VISIBLE);
											ivPasswordConfErr
													.setContentDescription(errorMsg
															.getString("password_conf"));
										} else {
											ivPasswordConfOk
													.setVisibility(View.VISIBLE);
										}

										if (!(errorMsg.getString("firstname"))
												.isEmpty()) {
											ivFirstnameErr
													.setVisibility(View.VISIBLE);
											ivFirstnameErr
													.setContentDescription(errorMsg
															.getString("firstname"));
										} else {
											ivFirstnameOk
													.setVisibility(View.VISIBLE);
										}

										if (!(errorMsg.getString("lastname"))
												.isEmpty()) {
											ivLastnameErr
													.setVisibility(View.VISIBLE);
											ivLastnameErr
													.setContentDescription(errorMsg
															.getString("lastname"));
										} else {
											ivLastnameOk
													.setVisibility(View.VISIBLE);
										}

										if (!(errorMsg.getString("email"))
												.isEmpty()) {
											ivEmailErr
													.setVisibility(View.VISIBLE);
											ivEmailErr
													.setContentDescription(errorMsg
															.getString("email"));
										} else {
											ivEmailOk
													.setVisibility(View.VISIBLE);
										}
									} catch (JSONException e) {
										// Parse to json exception
										// Show error and response from tvb api
										RegisterActivity.this.onError(e);
									}
								}
							}

							// Also runs after finish(), so the dialog is closed even when the
							// activity is leaving.
							progressDialog.dismiss();
						};
					}.execute();
				} else {
					// Alert register not complete
					onError(getString(R.string.register_fill_all));
				}
			}

			break;
		// Done only hides the keyboard; it does not submit.
		case R.id.activity_register_done:
			// hide soft keyboard
			if (isKeyboardShown) {
				isKeyboardShown = false;
				Common.toggleSoftKeyBoard(getApplicationContext());
			}
			break;
		case R.id.activity_register_prev:
			// The previous field is the focused view's nextFocusUp target from the layout. The
			// view scrolls up by one action-bar height before focus moves.
			View prevView = RegisterActivity.this
					.findViewById(getCurrentFocus().getNextFocusUpId());
			svScroll.setScrollY(svScroll.getScrollY()
					- actionBarLayout.getHeight());
			prevView.requestFocus();
			break;
		case R.id.activity_register_next:
			// Next follows the focused view's nextFocusDown target and is also reached from
			// onEditorAction. When that target is the school spinner, the keyboard is hidden and
			// the spinner's list is opened.
			View nextView = RegisterActivity.this.findViewById(getCurrentFocus()
					.getNextFocusDownId());
			if (nextView.getId() == R.id.activity_register_school) {
				// Clears the selected state on the email field before the spinner takes over.
				this.findViewById(R.id.activity_register_email).setSelected(
						false);
				// hide soft keyboard
				if (isKeyboardShown) {
					isKeyboardShown = false;
					Common.toggleSoftKeyBoard(getApplicationContext());
				}

				spnSchool.performClick();
			}
			svScroll.setScrollY(svScroll.getScrollY()
					+ actionBarLayout.getHeight());
			nextView.requestFocus();
			break;
		// Back hides the keyboard and closes the screen without calling setResult.
		case R.id.tvb_mainstyle_layout_btnBack:
			// hide soft keyboard
			if (isKeyboardShown) {
				this.isKeyboardShown = false;
				Common.toggleSoftKeyBoard(getApplicationContext());
			}

			finish();
			break;
		default:
			// Any other click, such as a tap on a text field or an ok mark, is taken to bring the
			// keyboard up.
			isKeyboardShown = true;
			break;
		}
	}

	/**
	 * Check if every fields inserted
	 * 
	 * @return true if all complete, false if there's incomplete data
	 */
	private boolean onCheckField() {
		// Checks short-circuit in this order. No school, as when the list has not loaded, or one
		// whose id is the empty string counts as not chosen.
		return isFilled(txtUsername) && isFilled(txtEmail)
				&& isFilled(txtFirstname) && isFilled(txtLastname)
				&& isFilled(txtPassword) && isFilled(txtPasswordConf)
				&& spnSchool.getSelectedItem() != null
				&& !"".equals(((School) spnSchool.getSelectedItem()).getSchoolId());
	}

	/**
	 * Check if current {@link EditText} get data
	 * 
	 * @param et
	 *            {@link EditText}
	 * @return true if data available, false if no data
	 */
	private boolean isFilled(EditText et) {
		// Only a zero-length value fails, so a field holding just spaces counts as filled.
		return !et.getText().toString().isEmpty();
	}

	/**
	 * get school list for spinner
	 */
	private void getSchoolList() {
		// Loads only while the spinner is empty and the device is online, so the calls from
		// onCreate, onClick and onFocusChange do nothing once a list is shown.
		if (this.spnSchool.getCount() == 0
				&& Common.isOnConnect(getApplicationContext())) {
			new AsyncTask<Void, Void, ArrayList<School>>() {

				@Override
				protected ArrayList<School> doInBackground(Void... params) {
					Crashlytics.log(Log.DEBUG, "tvb_registration_process",
							"Request school data from API");
					// getSchools may return null, which both the log line and onPostExecute allow
					// for.
					ArrayList<School> schools = tvbAPI.getSchools();
					Crashlytics.log(Log.DEBUG, "tvb_registration_process",
							"Get school count : "
									+ (schools == null ? 0 : schools.size()));
					return schools;
				}

				protected void onPostExecute(ArrayList<School> schools) {
					Crashlytics.log(Log.DEBUG, "tvb_registration_process",
							"Set school data to adapter");
					// An empty or null list is reported, but the adapter is still set. With a null
					// list its count is zero, so the next getSchoolList call requests the list
					// again.
					if (schools == null || schools.size() == 0) {
						RegisterActivity.this
								.onError("Failed to get school list. Try again later.");
					}

					SchoolAdapter schoolAdapter = new SchoolAdapter(schools);
					spnSchool.setAdapter(schoolAdapter);
				};
			}.execute();
		}
	}

	/**
	 * Adapter over the loaded schools. It keeps the list it is given and shows each school's
	 * display name in one row layout.
	 */
	private class SchoolAdapter extends BaseAdapter {

		private ArrayList<School> schools;

		/**
		 * Constructor for school adapter
		 * 
		 * @param schools
		 *            available schools
		 */
		public SchoolAdapter(ArrayList<School> schools) {
			this.schools = schools;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null list counts as empty, which keeps getSchoolList retrying.
			return schools == null ? 0 : schools.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public School getItem(int position) {
			// The spinner asks only for positions below getCount, so a null list is not indexed
			// here.
			return schools.get(position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused with only their text replaced; a new row is inflated with
			// no parent.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.activity_register_school_items, null);
			}

			TextView value = (TextView) convertView
					.findViewById(R.id.activity_register_school_items_value);
			value.setText(schools.get(position).getSchoolDisplayName());

			return convertView;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.TextView.OnEditorActionListener#onEditorAction(android
	 * .widget.TextView, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Next from the keyboard goes through btnNext's click handler, so keyboard and on-screen
		// navigation share one path. Returning true consumes the action.
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			// next field
			btnNext.performClick();

			isKeyboardShown = true;
			return true;
		} else if (actionId == EditorInfo.IME_ACTION_DONE) {
			// For Done, the flag is cleared and false is returned, leaving TextView's default Done
			// handling to close the keyboard.
			isKeyboardShown = false;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnFocusChangeListener#onFocusChange(android.view.View,
	 * boolean)
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// get school list if we don't have it yet
		this.getSchoolList();

		// Runs on both gaining and losing focus. When the flag says the keyboard is hidden, it is
		// toggled back and the flag is set.
		if (!isKeyboardShown) {
			Common.toggleSoftKeyBoard(getApplicationContext());
			isKeyboardShown = true;
		}
	}

	/**
	 * Nothing happens on attach or detach.
	 */
	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}

	@Override
	protected int getMenu() {
		// Hooks overridden from TVBActionBarActivity: an empty menu, a visible action bar titled
		// for account creation, search off, and not marked as having no parent.
		return R.menu.menu_empty;
	}

	@Override
	protected boolean isActionBarShow() {
		return true;
	}

	@Override
	protected String getActionBarTitle() {
		return this.getString(R.string.title_create_account);
	}

	@Override
	protected boolean isEnableSearch() {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Search is off, so both query callbacks do nothing and return false.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	protected boolean isNoParentActivity() {
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen hides the keyboard if the flag says it is up, keeping the flag in
		// step for onResume.
		if (isKeyboardShown) {
			Common.toggleSoftKeyBoard(getApplicationContext());
			isKeyboardShown = false;
		}
		this.onBackTransitionActivity();
	}
}
