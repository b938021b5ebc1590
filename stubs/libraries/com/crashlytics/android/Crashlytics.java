// Stand-in for the Crashlytics crash-reporting service, which cannot be had here: it reports
// nothing and writes its lines to the system log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.d("Crashlytics", "crash reporting is not available; logging to the system log");
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}
}
