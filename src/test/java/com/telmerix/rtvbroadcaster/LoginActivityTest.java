/*
 * Drives LoginActivity under Robolectric along three paths: from FrontActivity's login button
 * through a successful log-in and back into MainContainer, the validation dialogs for empty fields
 * and a wrong password, and the show-password check box. logIn types and submits the credentials.
 * Results that arrive after the click are awaited with waitFor before the shared preferences and
 * the TVBProperties login flags are checked.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends AppTestBase {
	private LoginActivity openLogin() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * setText replaces the field contents rather than appending, so repeated calls on one activity
	 * test each input afresh.
	 */
	private static void logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.activity_login_username)).setText(username);
		((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
		login.findViewById(R.id.activity_login_btnLogIn).performClick();
	}

	@Test
	public void goodCredentialsLoadTheUserIntoMainContainer() throws Exception {
		ActivityController<FrontActivity> front = Robolectric.buildActivity(FrontActivity.class).setup();
		front.get().findViewById(R.id.activity_front_btnLogin).performClick();
		Intent toLogin = shadowOf(front.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		// LoginActivity is built from the very intent FrontActivity started, so any extras that
		// intent carried reach the login screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		logIn(login, "teacher", "teacher123");
		// The credentials check completes after the click, so the test waits until the activity is
		// finishing before reading its result code.
		waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(TVBProperties.isLogin(app));

		// Feeding the login's result back under the same request intent is what prompts
		// FrontActivity to start MainContainer, checked once a started activity appears.
		shadowOf(front.get()).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		waitFor(() -> shadowOf(front.get()).peekNextStartedActivity() != null);
		assertEquals(MainContainer.class.getName(), shadowOf(front.get()).getNextStartedActivity().getComponent().getClassName());
		// The school id for this account must be stored as "1"; the empty default would mean the
		// preference was never written.
		assertEquals("1", app.getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, 0).getString(TVBConst.SCHOOL_ID, ""));
		assertTrue(TVBProperties.isPrivateUser(app));
	}

	@Test
	public void emptyFieldsAndWrongPasswordSayWhy() throws Exception {
		LoginActivity login = openLogin();
		logIn(login, "", "x");
		assertEquals(login.getString(R.string.insert_username), dialogText());
		// A password of a single space counts as missing, giving the same dialog as an empty
		// field.
		logIn(login, "teacher", " ");
		assertEquals(login.getString(R.string.insert_password), dialogText());

		logIn(login, "teacher", "wrong");
		// Unlike the field checks, the invalid-credentials message comes only after the check
		// completes, so the dialog text is waited for rather than read at once.
		waitFor(() -> login.getString(R.string.log_in_invalid_msg).equals(dialogText()));
		assertTrue(!TVBProperties.isLogin(app));
	}

	@Test
	public void checkBoxShowsAndHidesThePassword() {
		LoginActivity login = openLogin();
		EditText password = (EditText) login.findViewById(R.id.activity_login_password);
		CheckBox show = (CheckBox) login.findViewById(R.id.activity_login_hide_show_password);
		// Checked shows the password as plain text; unchecked puts back the masking password
		// transformation.
		show.setChecked(true);
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		show.setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}
}
