/*
 * Static helpers shared across the app: credential checks and storage in SharedPreferences,
 * choosing a stream URL from a JSON map, connectivity tests, toasts and dialogs, logout, and the
 * startup load that fills the category and video databases. onLoading is the entry path: it copies
 * the saved tokens into the TVBroadcastAPI instance, keeps the Context in a static field,
 * refreshes categories through onSetCategories and, only if that succeeds, caches the first page
 * of videos. The static fields hold the latest credential result and the Context that the private
 * video loader reads, so onLoading must run before that loader.
 */
package com.telmerix.rtvbroadcaster.common;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.schools.School;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {
    /**
     * Set by onLoading and read by the private onGetVideo; it is null until onLoading has run.
     */
    private static Context context = null;
    private static SharedPreferences prefCredential;
    private static TVBroadcastAPI tvbAPI;
    /**
     * Result of the most recent haveCredential call, overwritten on each call.
     */
    private static Boolean retVal;

    /**
     * As a side effect, loads the saved access token into the shared API instance. Returns true
     * only when a token is stored and the saved expiry, in epoch milliseconds, has not passed.
     * With no saved expiry the value reads as 0, so the token counts as expired.
     */
    public static boolean haveCredential(Context context) {
        tvbAPI = TVBroadcastAPI.getInstance(context);
        prefCredential = context.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, Context.MODE_PRIVATE);
        tvbAPI.setToken(prefCredential.getString(TVBConst.ACCESS_TOKEN, ""));
        if (tvbAPI.getToken().equalsIgnoreCase("")) {
            retVal = false;
            return retVal;
        } else {
            Long expiredTime = prefCredential.getLong(TVBConst.EXPIRED_TIME, 0);
            if (System.currentTimeMillis() > expiredTime) {
                retVal = false;
            } else {
                retVal = true;
            }

            return retVal;
        }

    }

    /**
     * Writes the API's token, refresh token and expiry both to the credentials preference file and
     * to TVBProperties, so reads from either source agree.
     */
    public static void saveCredentialDataToSharedPreference(Context context,TVBroadcastAPI tvbAPI){
        prefCredential = context.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefCredential.edit();
        editor.putString(TVBConst.ACCESS_TOKEN, tvbAPI.getToken());
        editor.putString(TVBConst.REFRESH_TOKEN,tvbAPI.getRefreshToken());
        editor.putLong(TVBConst.EXPIRED_TIME,tvbAPI.getExpiredTime());
        // commit writes synchronously, so a haveCredential or isExpired call made right after sees
        // the new values.
        editor.commit();

        //Storing to references
        TVBProperties.setPreferenceCredential(TVBConst.ACCESS_TOKEN, tvbAPI.getToken());
        TVBProperties.setPreferenceCredential(TVBConst.REFRESH_TOKEN,tvbAPI.getRefreshToken());
        TVBProperties.setExpiredTime(tvbAPI.getExpiredTime());
    }

    /**
     * Takes the first key present in the order dash, hls, rtsp, http. Any JSON error is logged and
     * gives an empty string; that includes a map with none of the four keys, because getString on
     * the absent http key throws.
     */
    public static String getPrioritySource(JSONObject urls) {
        String source;
        try {
            if (urls.has("dash")) {
                source = urls.getString("dash");
            } else if (urls.has("hls")){
                source = urls.getString("hls");
            } else if (urls.has("rtsp")){
                source = urls.getString("rtsp");
            } else {
                source = urls.getString("http");
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "tvb", e.toString());
            source = "";
        }

        return source;
    }

    /**
     * Returns a map whose "type" is the order index as text and whose "uri" is the URL stored
     * under key number order in the sequence dash, ss, rtmp, hls, rtsp, http. If that key is
     * absent, the method recurses with order+1, so the first key present at or after order wins.
     * Example: {"hls":"u"} with order 0 fails on dash, ss and rtmp, then returns type "3" and uri
     * "u".
     */
    public static HashMap<String,String> getPrioritySource(String uriString, int order) {
        HashMap<String,String> hashMap = new HashMap<String, String>();

        final String TYPE="type";
        final String URI="uri";

        try {
            JSONObject urls = new JSONObject(uriString);
            switch (order) {
                case 0:
                    hashMap.put(TYPE,"0");
                    hashMap.put(URI,urls.getString("dash"));
                    break;
                case 1:
                    hashMap.put(TYPE,"1");
                    hashMap.put(URI,urls.getString("ss"));
                    break;
                case 2:
                    hashMap.put(TYPE,"2");
                    hashMap.put(URI,urls.getString("rtmp"));
                    break;
                case 3:
                    hashMap.put(TYPE,"3");
                    hashMap.put(URI,urls.getString("hls"));
                    break;
                case 4:
                    hashMap.put(TYPE,"4");
                    hashMap.put(URI,urls.getString("rtsp"));
                    break;
                case 5:
                    hashMap.put(TYPE,"5");
                    hashMap.put(URI,urls.getString("http"));
                    break;
                default:
                    hashMap.put(TYPE,"none");
                    hashMap.put(URI,"none");
                    break;
            }
        } catch (JSONException e){
            // Stop once every source type has been tried
            if (order <= 5) {
                hashMap = Common.getPrioritySource(uriString, order+1);
            } else {
                hashMap.put(TYPE,"none");
                hashMap.put(URI,"none");
            }
        }
        return hashMap;
    }

    /**
     * True when a Wi-Fi network is connected with a link speed above 1 Mbps, or a mobile network
     * is connected on a type other than EDGE or GPRS.
     */
    public static boolean isConnect(Context ctx) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        // A later connected entry of the same type overwrites the flag set by an earlier one; an
        // entry that is not connected leaves the flag unchanged.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    if (wi.getLinkSpeed() > 1) {
                        haveConnectedWifi = true;
                    } else {
                        haveConnectedWifi = false;
                    }
                }

            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) {
                    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    int ntype = tm.getNetworkType();
                    if (ntype != TelephonyManager.NETWORK_TYPE_EDGE && ntype != TelephonyManager.NETWORK_TYPE_GPRS) {
                        haveConnectedMobile = true;
                    } else {
                        haveConnectedMobile = false;
                    }
                }
        }

        if (haveConnectedWifi || haveConnectedMobile) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as isConnect, and shows a short no-connection toast when it fails.
     */
    public static boolean isOnConnect(Context ctx) {
        boolean status = Common.isConnect(ctx);
        if (status == false) {
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }

        return status;
    }

    /**
     * Shows the toast at the given gravity with no x or y offset; the overloads below default to
     * bottom-centre, and the two-argument one also defaults to Toast.LENGTH_SHORT.
     */
    public static void showToast(Context ctx, String message, int gravity, int duration) {
        Toast toast = Toast.makeText(ctx, message, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static void showToast(Context ctx, String message) {
        Common.showToast(ctx, message, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context ctx, String message, int duration) {
        Common.showToast(ctx, message, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, duration);
    }

    /**
     * Toggles the keyboard: shows it if hidden and hides it if shown.
     */
    public static void toggleSoftKeyBoard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Sets the school on the API and fetches all categories. A null result falls back to the local
     * database, and success then means it already holds categories for that school, with a null id
     * looked up as school 0. A fetched list is stored in TVBProperties and written to both
     * databases under the API's school id, and success means at least one row is counted
     * afterwards. A non-numeric school id makes Integer.parseInt throw NumberFormatException.
     */
    public static boolean onSetCategories(Context ctx, String mSchoolId, TVBroadcastAPI tvbAPI, TVBDatabase tvbDatabase, TVBDatabaseTemp tvbDatabaseTemp) {
        boolean status = true;

        tvbAPI.setSchoolId(mSchoolId);
        ArrayList<ArchiveCategoryObj> categories = tvbAPI.getCategories(TVBroadcastAPI.FilterCategory.ALL);
        if (categories == null) {
            int count;
            if (mSchoolId == null) {
                count = 0;
            } else {
                count = Integer.parseInt(mSchoolId);
            }
            count = tvbDatabase.getCountCategoriesWithinSchool(count);
            if (count > 0) {
                status = true;
            } else {
                status = false;
            }
        } else {
            TVBProperties.setCategories(categories);
            tvbDatabase.clearCategories();
            tvbDatabaseTemp.clearCategries();
            tvbDatabase.insertCategory(categories, Integer.parseInt(tvbAPI.getSchoolId()));
            tvbDatabaseTemp.insertCategory(categories, Integer.parseInt(tvbAPI.getSchoolId()));

            int count = tvbDatabase.getCountCategoriesWithinSchool(Integer.parseInt(tvbAPI.getSchoolId()));
            if (count == 0) {
                status = false;
            } else {
                status = true;
            }
        }

        return status;
    }

    /**
     * Uses the school id saved in the user details.
     */
    public static boolean onSetCategories(Context ctx, TVBroadcastAPI tvbAPI, TVBDatabase tvbDatabase, TVBDatabaseTemp tvbDatabaseTemp) {
        return Common.onSetCategories(ctx,TVBProperties.getUserDetail(ctx, TVBConst.USER_SCHOOL_ID),tvbAPI,tvbDatabase,tvbDatabaseTemp);
    }

    /**
     * Returns an empty string when no username has been saved.
     */
    public static String getUsername(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(TVBConst.PREFERENCE_USER_DETAIL, Context.MODE_PRIVATE);
        return preferences.getString(TVBConst.USER_USERNAME, "");
    }

    /**
     * The dialog cannot be cancelled with back or an outside touch, so OK is the only way out; its
     * handler is empty and the dialog simply closes.
     */
    public static void onSessionExpiredMsg(Context ctx) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setTitle("Expired Session");
        alertDialogBuilder.setMessage("Please log in again to renew your session.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Clears all four preference files (app, credentials, user detail and school), then resets the
     * API and TVBProperties state.
     */
    public static void onLogOut(Context ctx) {
        String name[] = {TVBConst.PREFERENCE_APP,
                TVBConst.PREFERENCE_CREDENTIALS,
                TVBConst.PREFERENCE_USER_DETAIL,
                TVBConst.PREFERENCE_SCHOOL};
        for (String string : name) {
            onClear(ctx, string);
        }

        TVBroadcastAPI.clearAPI();
        TVBProperties.onLogout();
    }

    /**
     * Clears only the credentials and user detail files, leaving the app and school preference
     * files in place.
     */
    public static void onLogOut(Context ctx, boolean isLogout) {
        String name[] = {TVBConst.PREFERENCE_CREDENTIALS, TVBConst.PREFERENCE_USER_DETAIL};
        for (String string : name) {
            onClear(ctx, string);
        }

        TVBroadcastAPI.clearAPI();
        TVBProperties.onLogout();
    }

    /**
     * Repeats the clear and commit until commit reports that the write succeeded.
     */
    private static void onClear(Context ctx, String name) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        do {
            ed.clear();
        } while (ed.commit() == false);
    }

    /**
     * A missing expiry reads as 0, so with no saved credentials this returns true.
     */
    public static boolean isExpired(Context ctx) {
        SharedPreferences prefCredential = ctx.getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, Context.MODE_PRIVATE);
        Long expiredTime = prefCredential.getLong(TVBConst.EXPIRED_TIME, 0);

        if (System.currentTimeMillis() > expiredTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The dialog is already shown and cannot be cancelled by the user; the caller owns it and must
     * dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context ctx, String msg) {
        ProgressDialog progressDialog = new ProgressDialog(ctx);

        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();

        return progressDialog;
    }

    /**
     * Finds a category title by numeric id within the saved school, using school id "0" when none
     * is saved, by scanning all of that school's categories in the database. Returns "" when no id
     * matches; every stored id goes through Integer.parseInt, so a non-numeric id throws.
     */
    public static String getCategoryName(Context ctx, int id) {
        String categoryName = "";
        int schoolId = Integer.parseInt(Common.getSchool(ctx).getSchoolId());
        TVBDatabase db = new TVBDatabase(ctx);

        db.open();

        ArrayList<ArchiveCategoryObj> categories = db.getAllCategoriesWithinSchool(schoolId);
        for (ArchiveCategoryObj item : categories) {
            if (Integer.parseInt(item.getId()) == id) {
                categoryName = item.getTitle();
                break;
            }
        }

        db.close();

        return categoryName;
    }

    /**
     * Builds a School from the school preference file; missing fields default to id "0" and empty
     * strings.
     */
    public static School getSchool(Context ctx) {
        SharedPreferences prefSchool = ctx.getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, Context.MODE_PRIVATE);
        String schoolId = prefSchool.getString(TVBConst.SCHOOL_ID, "0");
        String schoolName = prefSchool.getString(TVBConst.SCHOOL_NAME, "");
        String schoolDisplayName = prefSchool.getString(TVBConst.SCHOOL_DISPLAY_NAME, "");
        String schoolTimeZone = prefSchool.getString(TVBConst.SCHOOL_TIMEZONE, "");
        return new School(schoolId, schoolName, schoolDisplayName, schoolTimeZone);
    }

    /**
     * For a null exception, returns the default error string resource; otherwise returns the
     * exception's toString, which holds the class name and the message.
     */
    public static String setErrorMessage(Context ctx, Exception e) {
        if (e == null) {
            return ctx.getString(R.string.error_message_def);
        } else {
            return e.toString();
        }
    }

    /**
     * Shows the message only when online. Offline, isOnConnect shows its no-connection toast
     * instead, so exactly one toast appears.
     */
    public static void showErrorMessage(Context ctx, String message) {
        if (Common.isOnConnect(ctx)) {
            Common.showToast(ctx, message);
        }
    }

    public static void onCloseNotif(Context ctx, int id) {
        NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(id);
    }

    /**
     * Returns false when categories could neither be fetched nor found locally; videos are fetched
     * only when categories succeed.
     */
    public static boolean onLoading(TVBroadcastAPI tvbAPI, TVBDatabase tvbDatabase, TVBDatabaseTemp tvbDatabaseTemp, Context ctx) {
        boolean result = true;

        //Storing the preferences to local variable in Library
        tvbAPI.setExpiredTime(TVBProperties.getExpiredTime(ctx));
        tvbAPI.setRefreshToken(TVBProperties.getPrefrenceCredential(ctx, TVBConst.REFRESH_TOKEN));
        tvbAPI.setToken(TVBProperties.getPrefrenceCredential(ctx, TVBConst.ACCESS_TOKEN));

        TVBProperties.isAskedUpload(true);

        //Store CTX
        Common.context = ctx;

        //Check if categories could be loaded
        if (!onSetCategories(ctx, tvbAPI, tvbDatabase, tvbDatabaseTemp)) {
            result = false;
        } else {
            onGetVideo(tvbAPI, tvbDatabase, TVBProperties.getUserDetail(ctx, TVBConst.USER_ID));
        }

        return result;
    }

    /**
     * Fills the video cache for the user's school only where it is empty. Private videos are
     * fetched (offset 0, limit 100) when the user is private and none are cached, then public
     * videos the same way. The counts use the school id from the user details (0 when it is null
     * or empty), while the inserts use the API's school id, which the public onGetVideo sets from
     * that same detail.
     */
    private static void onGetVideo(TVBroadcastAPI tvbAPI, TVBDatabase tvbDatabase, String userId) {
        String phrase = "", category = "";
        //For private videos
        boolean _private = TVBProperties.isPrivateUser(context);
        String schoolIdString = TVBProperties.getUserDetail(TVBConst.USER_SCHOOL_ID);
        int schoolId = 0;
        if(schoolIdString != null && !schoolIdString.isEmpty()){
            schoolId = Integer.parseInt(schoolIdString);
        }

        ArrayList<VideoObj> videoObjs;
        if(tvbDatabase.getCountVideoWithSchoolId(schoolId,true) == 0 && _private){
            videoObjs = onGetVideo(tvbAPI, true, phrase, category, "", "0", "100");
            tvbDatabase.insertVideo(videoObjs, Integer.parseInt(tvbAPI.getSchoolId()), true);
        }

        if (tvbDatabase.getCountVideoWithSchoolId(schoolId, false) == 0) {
            videoObjs = onGetVideo(tvbAPI, false, phrase, category, "", "0", "100");
            tvbDatabase.insertVideo(videoObjs, Integer.parseInt(tvbAPI.getSchoolId()), false);
        }
    }

    /**
     * Points the API at the user's school, then fetches the private or public list with the given
     * phrase, category, user id and paging; offset and limit are passed as strings.
     */
    public static ArrayList<VideoObj> onGetVideo(TVBroadcastAPI tvbAPI, boolean _private, String phrase, String category, String userId, String offset, String limit) {
        //Set schoolId
        tvbAPI.setSchoolId(TVBProperties.getUserDetail(TVBConst.USER_SCHOOL_ID));
        ArrayList<VideoObj> list;

        if (_private) {
            list = tvbAPI.getPrivateVideo(phrase, category, userId, offset, limit);
        } else {
            list = tvbAPI.getPublicVideo(phrase, category, userId, offset, limit);
        }

        return list;
    }

    public enum Status {
        upload, wait, pause, cancel, finish, none, selected
    }

    public enum UploadStatus {
        uploading, waiting, pause, cancelOrDelete, finish
    }
}
