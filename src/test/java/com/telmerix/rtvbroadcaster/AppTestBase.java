package com.telmerix.rtvbroadcaster;

import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts as a fresh install: the app's singletons and the state it keeps in static
 * fields are dropped, since Robolectric keeps static fields from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void freshInstall() throws Exception {
		clear(TVBDatabase.class, "instance");
		clear(TVBDatabaseTemp.class, "instance");
		clear(TVBProperties.class, "servers");
		TVBProperties.onLogout();
		TVBProperties.isAskedUpload(false);
		TVBroadcastAPI.clearAPI();
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
