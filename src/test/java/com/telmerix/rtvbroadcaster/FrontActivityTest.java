/*
 * Checks, under Robolectric, that a freshly set-up FrontActivity offers its log-in, watch and
 * server buttons while the loading view stays hidden.
 */
package com.telmerix.rtvbroadcaster;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FrontActivityTest extends AppTestBase {
	@Test
	public void freshInstallShowsLogInWatchAndServer() {
		FrontActivity front = Robolectric.buildActivity(FrontActivity.class).setup().get();

		assertEquals(View.VISIBLE, front.findViewById(R.id.activity_front_btnLogin).getVisibility());
		assertEquals(View.VISIBLE, front.findViewById(R.id.activity_front_btnWatch).getVisibility());
		assertEquals(View.VISIBLE, front.findViewById(R.id.activity_front_btnServer).getVisibility());
		// The loading view must be GONE rather than INVISIBLE, so it takes no layout space on a
		// fresh start.
		assertEquals(View.GONE, front.findViewById(R.id.activity_front_loading).getVisibility());
	}
}
