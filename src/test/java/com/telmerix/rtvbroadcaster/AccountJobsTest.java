/*
 * Robolectric tests of the account flows against the local API server that AppTestBase starts:
 * picking a server, a guest choosing a school, registration checks, resending activation, password
 * reset and editing the account name. Each test clicks views and follows the intents an activity
 * starts through started(), then builds the next activity from that intent. waitFor lets AsyncTask
 * results reach the main looper before each assertion. fromConsole pulls values the server only
 * prints, such as activation codes and reset passwords, from the shared apiConsole buffer.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.server.Server;
import com.telmerix.rtvbroadcaster.server.ServerActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AccountJobsTest extends AppTestBase {
	/**
	 * Polls until the activity has started another one, then takes that intent off the queue, so a
	 * later call sees the next start. It checks the target class, and the returned intent seeds
	 * the next built activity.
	 */
	private static Intent started(android.app.Activity activity, Class<?> expected) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Sets the text directly, with no key events. The id must name an EditText, or the cast
	 * throws.
	 */
	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The last line of the stand-in's console that matches, its first group. */
	private String fromConsole(String regex) {
		// Every find() overwrites found, so after two activation mails the second code is
		// returned.
		Matcher m = Pattern.compile(regex).matcher(apiConsole.toString());
		String found = null;
		while (m.find())
			found = m.group(1);
		// Fails here when nothing matched, instead of passing null on to a later step.
		assertNotNull(found);
		return found;
	}

	@Test
	public void pickedServerIsStoredAndTheApiFollowsIt() throws Exception {
		// Appends an entry with id 1 beside entry 0, which AppTestBase pointed at the local
		// server, so the server list shows two rows.
		TVBProperties.getServerList().add(new Server(1, "Second server", "http://127.0.0.1:9/api/", "id", "secret"));
		FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		front.findViewById(R.id.activity_front_btnServer).performClick();
		ServerActivity servers = Robolectric.buildActivity(ServerActivity.class, started(front, ServerActivity.class)).setup().get();

		ListView list = (ListView) servers.findViewById(R.id.activity_server_list);
		// getChildCount counts the rows laid out, one per server.
		assertEquals(2, list.getChildCount());
		// Tapping the second row's name selects id 1. The asserts then check that the choice is
		// persisted in preferences, copied into the API's static URL_BASE, and returned by
		// TVBProperties.getServer.
		list.getChildAt(1).findViewById(R.id.server_name).performClick();
		assertEquals(1, app.getSharedPreferences(TVBConst.PREFERENCE_SERVER, 0).getInt(TVBConst.SERVER_ID, -1));
		assertEquals("http://127.0.0.1:9/api/", TVBroadcastAPI.URL_BASE);
		assertEquals("Second server", TVBProperties.getServer(app).getServerName());
	}

	@Test
	public void guestFindsAndPicksASchool() throws Exception {
		FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		front.findViewById(R.id.activity_front_btnWatch).performClick();
		ChooseSchoolActivity choose = Robolectric.buildActivity(ChooseSchoolActivity.class, started(front, ChooseSchoolActivity.class)).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.choose_school_listSchool);
		// The school list arrives asynchronously. The local server offers two schools.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// Filtering ignores case: "rIv" and "riv" each match one school. "x" matches none, and the
		// empty text shows instead.
		choose.onQueryTextChange("rIv");
		waitFor(() -> list.getAdapter().getCount() == 1);
		choose.onQueryTextChange("x");
		waitFor(() -> choose.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
		choose.onQueryTextChange("riv");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// the fast-scroll letter R leads to the one school shown
		assertEquals(0, ((SectionIndexer) list.getAdapter()).getPositionForSection(1));

		// Position 0 is the single filtered match. Choosing it opens MainContainer, stores school
		// id "2" and saves that school's three categories locally.
		list.performItemClick(null, 0, 0);
		started(choose, MainContainer.class);
		assertEquals("2", app.getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, 0).getString(TVBConst.SCHOOL_ID, ""));
		assertEquals(3, TVBDatabase.getInstance(app).getCountCategoriesWithinSchool(2));
	}

	@Test
	public void offlineSchoolListShowsTheRefreshIcon() {
		// With no connected network the school list cannot load, so the refresh icon and its text
		// show. CALLER "FRONT" is the value that marks a launch from the front screen.
		setOnline(false);
		ChooseSchoolActivity choose = Robolectric.buildActivity(ChooseSchoolActivity.class,
				new Intent(app, ChooseSchoolActivity.class).putExtra(TVBConst.CALLER, "FRONT")).setup().get();
		assertEquals(View.VISIBLE, choose.findViewById(R.id.ic_refresh).getVisibility());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.refresh_text).getVisibility());
	}

	/**
	 * Name and password are fixed. passwordConf and email vary, so one call can produce a mismatch
	 * and a bad address and another a valid form.
	 */
	private void fillRegistration(RegisterActivity register, String username, String passwordConf, String email) {
		type(register, R.id.activity_register_username, username);
		type(register, R.id.activity_register_password, "secret77");
		type(register, R.id.activity_register_password_conf, passwordConf);
		type(register, R.id.activity_register_firstname, "Nina");
		type(register, R.id.activity_register_lastname, "Park");
		type(register, R.id.activity_register_email, email);
	}

	@Test
	public void registrationShowsFieldErrorsThenStoresThePendingUser() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.activity_login_btnRegister).performClick();
		Intent toRegister = started(login, RegisterActivity.class);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		Spinner schools = (Spinner) register.findViewById(R.id.activity_register_school);
		// Waits until the school spinner has filled with the server's two schools. The next test
		// shows that without them the form is rejected.
		waitFor(() -> schools.getCount() == 2);

		// Robolectric's activity reports the focus it is told of
		View username = register.findViewById(R.id.activity_register_username);
		View password = register.findViewById(R.id.activity_register_password);
		// Next moves focus from username to password, and prev moves it back. The current focus is
		// set first before each click.
		shadowOf(register).setCurrentFocus(username);
		register.findViewById(R.id.activity_register_next).performClick();
		assertTrue(password.isFocused());
		shadowOf(register).setCurrentFocus(password);
		register.findViewById(R.id.activity_register_prev).performClick();
		assertTrue(username.isFocused());

		// An empty form is rejected with the fill-all dialog.
		register.findViewById(R.id.activity_register_submit).performClick();
		assertEquals(register.getString(R.string.register_fill_all), dialogText());

		// The mismatched confirmation and the malformed email each show their error marker, while
		// the username shows as accepted. These checks finish asynchronously, hence the wait.
		fillRegistration(register, "nina", "other", "not-an-email");
		register.findViewById(R.id.activity_register_submit).performClick();
		View confError = register.findViewById(R.id.activity_register_password_conf_error);
		waitFor(() -> confError.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, register.findViewById(R.id.activity_register_email_error).getVisibility());
		assertEquals(View.VISIBLE, register.findViewById(R.id.activity_register_username_ok).getVisibility());
		// Tapping an error marker opens a popup window with that field's message.
		confError.performClick();
		TextView popup = (TextView) shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("Passwords do not match", popup.getText().toString());

		// A valid form finishes the screen with REGISTER_OK and records the user as pending in the
		// local database.
		fillRegistration(register, "nina", "secret77", "nina@northview.example");
		register.findViewById(R.id.activity_register_submit).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals(LoginActivity.REGISTER_OK, shadowOf(register).getResultCode());
		assertTrue(TVBDatabase.getInstance(app).isPendingUser("nina"));

		// Passing that result back to LoginActivity shows the registration-done dialog.
		shadowOf(login).receiveResult(toRegister, LoginActivity.REGISTER_OK, new Intent());
		assertEquals(login.getString(R.string.log_in_register_done_msg), dialogText());
	}

	@Test
	public void registrationWithoutTheSchoolListAsksForEveryField() throws Exception {
		// With the server stopped, the school spinner stays empty. The fully typed form still
		// counts as incomplete.
		api.stop();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillRegistration(register, "nina", "secret77", "nina@northview.example");
		register.findViewById(R.id.activity_register_submit).performClick();
		assertEquals(register.getString(R.string.register_fill_all), dialogText());
	}

	@Test
	public void pendingUserResendsActivationThenLogsIn() throws Exception {
		// Registers straight through the API, then records the pending user as the register screen
		// would. The first printed activation code is kept so the resent one can be compared with
		// it.
		TVBroadcastAPI tvbAPI = TVBroadcastAPI.getInstance(app);
		assertEquals("ok", tvbAPI.registrations("omar", "secret77", "secret77", "Omar", "Diaz", "omar@northview.example", "1")
				.get(TVBroadcastAPI.RESPONSE_STATUS));
		TVBDatabase.getInstance(app).open().insertPendingUser("omar", "omar@northview.example");
		String firstCode = fromConsole("activate\\?code=(\\w+)");

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.activity_login_username, "omar");
		type(login, R.id.activity_login_password, "secret77");
		// Logging in as a pending user brings up a dialog offering to resend activation. The wait
		// checks the newest dialog's positive button for that label.
		login.findViewById(R.id.activity_login_btnLogIn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& login.getString(R.string.log_in_resend_activation)
						.equals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
		AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog names the address the activation link was sent to.
		assertTrue(((TextView) pending.findViewById(R.id.dialog_box_info)).getText().toString().endsWith("activation link to omar@northview.example"));
		pending.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> login.getString(R.string.log_in_activation_sent).equals(dialogText()));

		// The resent link must carry a new code. Opening it with HTTP activates the account, after
		// which the same log-in finishes LoginActivity and removes the pending record.
		String address = fromConsole("(http://\\S+activate\\?code=\\w+)");
		assertFalse(address.endsWith(firstCode));
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		assertEquals(200, connection.getResponseCode());

		login.findViewById(R.id.activity_login_btnLogIn).performClick();
		waitFor(() -> login.isFinishing());
		assertFalse(TVBDatabase.getInstance(app).isPendingUser("omar"));
	}

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		// The controller is kept so the lifecycle can be driven mid-request below.
		ActivityController<ForgotPasswordActivity> controller = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		ForgotPasswordActivity forgot = controller.get();
		View submit = forgot.findViewById(R.id.activity_forgot_password_submit);
		// An empty field is rejected on the device, with no request.
		submit.performClick();
		assertEquals("Username or email is required", dialogText());

		// An unknown address goes to the server, and its error text comes back in the dialog.
		// Dismissing the dialog and idling the looper clears it before the next step.
		type(forgot, R.id.activity_forgot_password_useremail, "nobody@northview.example");
		submit.performClick();
		waitFor(() -> "No user matches nobody@northview.example".equals(dialogText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// leaving mid-request drops it and its dialog; back on the screen, a submit sends again
		ShadowPausedAsyncTask.overrideExecutor(held -> {});
		// The executor override above swallows the task, so this submit only shows its progress
		// dialog and never sends.
		type(forgot, R.id.activity_forgot_password_useremail, "sam@northview.example");
		submit.performClick();
		Dialog sending = ShadowDialog.getLatestDialog();
		// Stopping the activity has to dismiss the sending dialog. With the default executor
		// restored, the submit after resume really runs.
		controller.pause().stop();
		assertFalse(sending.isShowing());
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.restart().resume();
		submit.performClick();
		waitFor(() -> forgot.getString(R.string.forgot_password_success_msg).equals(dialogText()));
		// The server prints the new password. A password-grant token request with it proves the
		// reset took effect.
		String password = fromConsole("new password for student: (\\w+)");
		assertTrue(TVBroadcastAPI.getInstance(app).doTokenRequest(0, TVBroadcastAPI.PostRequestType.REQUEST_PASSWORD_GRANT, "student", password));
	}

	@Test
	public void accountSettingChangesTheName() throws Exception {
		// Tokens, user detail and school are stored as after a real log-in.
		loggedInAs("student", "student123");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView rows = (ListView) settings.findViewById(R.id.activity_settings_listview);
		// A logged-in user has two settings rows, and row 1 opens the account screen.
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(null, 1, 1);
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class,
				started(settings, AccountSettingActivity.class)).setup().get();
		assertEquals("student", ((TextView) account.findViewById(R.id.activity_account_setting_username)).getText().toString());
		assertEquals("Sam", ((TextView) account.findViewById(R.id.activity_account_setting_firstname)).getText().toString());

		// The edit button brings up an inline EditText. IME done commits the new value, and the
		// submit button becomes visible.
		account.findViewById(R.id.activity_account_setting_btnEditFirstName).performClick();
		EditText edit = (EditText) account.findViewById(R.id.activity_account_setting_firstNameEdit);
		edit.setText("Samuel");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		View submit = account.findViewById(R.id.activity_account_setting_btnSubmit);
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		// Submit hides itself once the update request returns.
		waitFor(() -> submit.getVisibility() == View.GONE);

		// The new name is saved in preferences, and a fresh fetch of the user detail from the
		// server returns it too.
		assertEquals("Samuel", app.getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, 0).getString(TVBConst.USER_FIRSTNAME, ""));
		TVBroadcastAPI.getInstance(app).getUserDetail(app);
		assertEquals("Samuel", TVBProperties.getUserDetail(TVBConst.USER_FIRSTNAME));
	}
}
