package com.telmerix.rtvbroadcaster.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Error lines kept in a log file on the device's storage as well as in the system log.
 */
public class LogFile {
	private static final String TAG = "tvb";
	private static final String FILE_NAME = "tvb_log.txt";

	public static void e(String message) {
		Log.e(TAG, message);
		try {
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), FILE_NAME), true);
			writer.write(new Date() + " E " + message + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot write the log file: " + e);
		}
	}
}
