/*
 * Drives FrontActivity under Robolectric for a user whose session is already stored, and checks
 * what the start screen does when the first load fails, when the access token has lapsed and when
 * the refresh is refused. Each test first sets the stored credentials through the base class
 * helpers, then builds the front screen and waits for the activity it starts next.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.server.Server;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReturningUserTest extends AppTestBase {
	/**
	 * Blocks until the front screen has started some activity, then takes that intent and returns
	 * its class name; the peek leaves the intent in place so that the get can consume it.
	 */
	private static String nextScreen(FrontActivity front) throws Exception {
		waitFor(() -> shadowOf(front).peekNextStartedActivity() != null);
		return shadowOf(front).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void failedLoadOffersRetryWhichLoadsAgain() throws Exception {
		loggedInAs("student", "student123");
		Server up = TVBProperties.getServerList().get(0);
		// Swaps the first server for one with the same client id and secret but a URL the load
		// cannot reach, so only the network call fails: the button container stays hidden and the
		// retry view appears.
		TVBProperties.getServerList().set(0, new Server(0, "Down", "http://127.0.0.1:9/api/", up.getClientId(), up.getClientPassword()));
		FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		assertEquals(View.GONE, front.findViewById(R.id.activity_front_btnContainer).getVisibility());
		waitFor(() -> front.findViewById(R.id.activity_front_container_retry).getVisibility() == View.VISIBLE);

		// The reachable server is put back before the click, so the second load succeeds and leads
		// on to MainContainer.
		TVBConst.setServer(up);
		front.findViewById(R.id.activity_front_btnRetry).performClick();
		assertEquals(MainContainer.class.getName(), nextScreen(front));
	}

	@Test
	public void expiredAccessTokenIsRefreshed() throws Exception {
		loggedInAs("teacher", "teacher123");
		lapsed(TVBConst.ACCESS_TOKEN, "stale");
		TVBProperties.onLogout(); // the app starts anew

		FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		assertEquals(MainContainer.class.getName(), nextScreen(front));
		// The lapsed access token must have been replaced in the stored credentials, and the new
		// expiry must lie in the future.
		assertNotEquals("stale", app.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, 0).getString(TVBConst.ACCESS_TOKEN, ""));
		assertTrue(TVBProperties.getExpiredTime(app) > System.currentTimeMillis());
	}

	@Test
	public void refusedRefreshEndsTheSessionAtTheLogIn() throws Exception {
		loggedInAs("teacher", "teacher123");
		lapsed(TVBConst.REFRESH_TOKEN, "unknown");
		TVBProperties.onLogout(); // the app starts anew

		FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		waitFor(() -> shadowOf(front).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(front).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// A refused refresh must also clear the logged-in state, not only send the user to the
		// log-in.
		assertFalse(TVBProperties.isLogin(app));

		// LoginActivity is built from the very intent the front screen sent, so whatever that
		// intent carries reaches the log-in screen, which must then show the expired-session
		// message.
		Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
		assertEquals(app.getString(R.string.expired_session_msg), dialogText());
	}
}
