/*
 * Refreshes cached school content in the background. Each start fetches the category list and
 * public videos for the stored school, plus private videos when a saved token has not expired, and
 * writes the results into TVBDatabaseTemp. The fetches run on AsyncTasks launched from onStart,
 * while onHandleIntent does nothing. Every start also books the next run through AlarmManager with
 * a PendingIntent aimed back at this service, so the service keeps rescheduling itself.
 */
package com.telmerix.rtvbroadcaster;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;

import java.util.ArrayList;

/**
 * Service to retrieve resource, in background
 */
public class ResourceRetrieverService extends IntentService {

	TVBroadcastAPI tvbAPI;
	TVBDatabaseTemp tvbDatabaseTemp;
	/**
	 * When true, scheduleUpdate sets a 30-second repeating alarm instead of the hourly one-shot
	 * alarm.
	 */
	private static boolean DEBUG = false;

	/**
	 * Constructor for this class
	 */
	public ResourceRetrieverService() {
		super(ResourceRetrieverService.class.getSimpleName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Crashlytics.start(this);
		tvbAPI = TVBroadcastAPI.getInstance(getApplicationContext());
		tvbDatabaseTemp = TVBDatabaseTemp.getInstance(this);
		// The check uses whatever id tvbAPI already holds. haveCredential then overwrites the id
		// and token from preferences, and because onPostExecute runs on the main thread after
		// onStart returns, every retriever stores its rows under that overwritten id.
		if (tvbAPI.getSchoolId() != null) {
			new VideoCategoryListRetriever().execute();
			new VideoListRetriever().execute(false);

			if (haveCredential()) {
				new VideoListRetriever().execute(true);
			}
		}

		// Rescheduled even when no school id is set, so a later run can pick one up.
		scheduleUpdate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Schedule update for every one hour, if debug is true it will be 30
	 * seconds
	 */
	private void scheduleUpdate() {
		// Schedule update for every 60 mins
		Intent intent = new Intent(this, getClass());
		// The same intent and request code yield the same PendingIntent each time, so each set
		// call replaces the previous alarm rather than adding one.
		PendingIntent pending = PendingIntent.getService(this, 0, intent, 0);

		long timeNow = System.currentTimeMillis();
		// 3,600,000 ms, so a start at time t books the next start for t + 3,600,000.
		long timeOneHour = 60 * 60 * 1000;

		long updateTime = timeNow + timeOneHour;
		Time timeToUpdate = new Time();
		timeToUpdate.set(updateTime);

		AlarmManager alarm = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		if (DEBUG) {
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(), 30000, pending);
		} else {
			// An RTC alarm fires at wall-clock time but does not wake a sleeping device.
			alarm.set(AlarmManager.RTC, updateTime, pending);
		}

	}

	/**
	 * Check if we have credential
	 * 
	 * @return true if have credential, otherwise return false
	 */
	private boolean haveCredential() {
		boolean haveCredential = false;

		/*
		 * Try to read token From Shared Preference
		 */
		SharedPreferences prefCredential = getSharedPreferences(
				TVBConst.PREFERENCE_CREDENTIALS, MODE_PRIVATE);
		// Missing preferences give empty strings, which is why getToken is compared with the empty
		// string below.
		tvbAPI.setToken(prefCredential.getString(TVBConst.ACCESS_TOKEN, ""));

		/*
		 * Get school id data
		 */
		SharedPreferences prefSchool = getSharedPreferences(
				TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE);
		tvbAPI.setSchoolId(prefSchool.getString(TVBConst.SCHOOL_ID, ""));

		if (!tvbAPI.getToken().equalsIgnoreCase("")) {
			// token is exists
			// check if token is expire
			Long expiredTime = prefCredential.getLong(TVBConst.EXPIRED_TIME, 0);
			// A missing expiry reads as 0, so a token with no stored expiry never counts. For
			// example, an expiry of now + 1000 passes and now - 1 fails.
			if (System.currentTimeMillis() <= expiredTime) {
				haveCredential = true;
			}
		}

		return haveCredential;
	}

	private class VideoCategoryListRetriever extends
			AsyncTask<Void, Void, ArrayList<ArchiveCategoryObj>> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected ArrayList<ArchiveCategoryObj> doInBackground(Void... params) {
			return tvbAPI.getCategories(TVBroadcastAPI.FilterCategory.ALL);
		}

		protected void onPostExecute(ArrayList<ArchiveCategoryObj> result) {
			try {

				if (result == null || result.size() == 0) {
				} else {
					// parseInt throws for an empty or non-numeric school id; the catch logs it and
					// nothing is stored. An empty or null result also leaves stored categories
					// untouched.
					tvbDatabaseTemp.insertCategory(result,
							Integer.parseInt(tvbAPI.getSchoolId()));
				}
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, "RESOURCESERVICE",
						"Error inserting data category, reason: " + e);
			}
		}
	}

	/**
	 * Retrieves public or private videos and stores them in the temporary
	 * database
	 */
	private class VideoListRetriever extends
			AsyncTask<Boolean, Void, ArrayList<VideoObj>> {

		boolean isPrivate;

		@Override
		protected ArrayList<VideoObj> doInBackground(Boolean... params) {
			// True fetches private videos and false fetches public ones. The flag is kept in a
			// field because onPostExecute needs it to tag the stored rows.
			isPrivate = params[0];
			return isPrivate ? tvbAPI.getPrivateVideo("", "", "") : tvbAPI
					.getPublicVideo("", "", "");
		}

		protected void onPostExecute(ArrayList<VideoObj> result) {
			try {
				if (result == null || result.size() == 0) {
				} else {
					// As with categories, an empty or null list stores nothing, and a bad school
					// id or insert failure is only logged.
					tvbDatabaseTemp.insertVideo(result,
							Integer.parseInt(tvbAPI.getSchoolId()), isPrivate);
				}
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, "RESOURCESERVICE",
						"Error inserting data video to db, reason: " + e);
			}
		};
	}

}
