/*
 * Uploads the videos in the shared static queue to the archive endpoint in resumable chunks, as an
 * IntentService that an activity can also bind to for pausing, status changes, logout and progress
 * callbacks. onHandleIntent loads the saved token and school into the shared API object, then
 * runService walks the queue and hands each chosen video to uploadVideo, which copies its path,
 * size and location into fields before calling run. run creates the upload with a POST when no
 * location is stored and reads the server offset with HEAD. A patch thread then sends chunks while
 * the calling thread polls the offset until the file is complete or pause is set. The offset,
 * pause and running fields are shared between these threads and the binding client, and each step
 * writes progress and status to the notification, the listener and the database.
 */
package com.telmerix.rtvbroadcaster.lib.tvbapi;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telmerix.rtvbroadcaster.FrontActivity;
import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.Common.UploadStatus;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.upload.UploadManagerActivity;
import com.telmerix.rtvbroadcaster.upload.VideoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TVBUploadResumable extends IntentService{
	private final IBinder mBinder = new LocalBinder();
	private ProgressBarListener listener;
	/**
	 * Requests are kept in fields so that pause and clear can abort whichever one is in flight;
	 * httpHead serves the first offset read and the patch thread, httpGetOffset serves the polling
	 * loop.
	 */
	private HttpHead httpHead, httpGetOffset;
	private HttpPatch httpPatch;
	private HttpPost httppost; 
	private DefaultHttpClient client, clientOffset;

	private static final String hostUrl = "archive/upload";
	private Thread patchThread;
	/**
	 * location is the upload URL from the POST; null, empty or containing "null" means a new
	 * upload must be created first.
	 */
	private String filePath, location, uploadURL;
	/**
	 * Set per video by setAtrribute; the upload counts as complete once offset equals this value.
	 */
	private int fileSize;

	private TVBroadcastAPI tvbAPI;
	private boolean isExpired = false;
	private int NOTIFY_ID = TVBConst.NOTIFY_ID_UPLOAD;
	/**
	 * isLogOut makes runService stop after the current item, and isChangeBackground makes an
	 * interrupted upload end as pending; both are read across threads.
	 */
	private static volatile boolean isLogOut, isChangeBackground;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private UploadUpdateListener uploadListener = null;
	/**
	 * True while runService is working through a pass; onPauseProcessing waits on it, so it must
	 * drop to false when a pass ends.
	 */
	public volatile boolean running = false;
	public volatile boolean pause = false;

	public int queueNumber = 0;

	/**
	 * Filled from outside this class and must be non-null before the intent is handled, since
	 * runService reads its size first.
	 */
	public static ArrayList<VideoInfo> videoQueue;

	public ArrayList<VideoInfo> deleteList = new ArrayList<VideoInfo>();
	public static TVBDatabase tvbDatabase;
	/**
	 * Id of a video that was cut off by lost connection, logout or a status change; the next pass
	 * uploads it first even though its status is waiting. -1 means none.
	 */
	private int onProgressId = -1;
	/**
	 * Bytes confirmed by the server; both the patch thread and the polling thread write it.
	 */
	private volatile int offset =0;

	/**
	 * Only aborts the live requests, which unblocks their execute calls and ends the retry loop in
	 * executeRequest; the pause flag itself is set elsewhere.
	 */
	public void pause(){
		if(httpHead != null && !httpHead.isAborted()){
			httpHead.abort();
		}
		if(httpPatch!=null && !httpPatch.isAborted()){
			httpPatch.abort();
		}
		if(httpGetOffset!=null && !httpGetOffset.isAborted()){
			httpGetOffset.abort();
		}
	}
	public TVBUploadResumable() {
		super("TVBUploadResumable");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	public boolean isRunning(){
		return running;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefCredential = 
				getSharedPreferences(TVBConst.PREFERENCE_CREDENTIALS, MODE_PRIVATE);  
		SharedPreferences prefSchool = 
				getSharedPreferences(TVBConst.PREFERENCE_SCHOOL, MODE_PRIVATE); 

		tvbAPI = TVBroadcastAPI.getInstance(getApplicationContext());
		tvbAPI.setToken(prefCredential.getString(TVBConst.ACCESS_TOKEN, ""));
		tvbAPI.setSchoolId(prefSchool.getString(TVBConst.SCHOOL_ID, ""));
		// With nothing saved, the expiry time is 0, so refreshToken treats the session as expired
		// on its first check.
		tvbAPI.setExpiredTime(prefCredential.getLong(TVBConst.EXPIRED_TIME, 0));
		tvbAPI.setRefreshToken(prefCredential.getString(TVBConst.REFRESH_TOKEN, ""));
		tvbAPI.setCloseActivity(false);
		uploadURL=TVBroadcastAPI.URL_BASE+hostUrl;
		listener = new ProgressBarListener();
		runService();
	} 
	/**
	 * Passes repeat while videos remain, some still need work, the session is valid and no logout
	 * came; a pass that finds the service paused or offline does nothing and the loop checks
	 * again.
	 */
	private void runService(){
		pause=false; isLogOut = false;
		// Counts videos still needing work in a pass; each paused or otherwise finished video
		// decrements it. Example: a queue of three finished videos drops it from 3 to 0 and ends
		// the loop.
		queueNumber = videoQueue.size();
		mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		while(videoQueue.size()>0&&queueNumber>0&&!isExpired&&!isLogOut){
			if(!pause&&Common.isConnect(getApplicationContext())){

				// Every row's colour and stored state are refreshed before a video is picked.
				for(int i=0; i < videoQueue.size(); i++){
					VideoInfo video = videoQueue.get(i);
					changebgColor(video);
				}
				running=true;
				queueNumber = videoQueue.size();
				deleteList = new ArrayList<VideoInfo>();
				// A video left uploading, or the one recorded in onProgressId, is resumed before
				// the ordered scan.
				for(int i=0; i < videoQueue.size(); i++){
					VideoInfo video = videoQueue.get(i);

					if (video.getUploadStatus()==UploadStatus.uploading||
							(video.getUploadStatus()==UploadStatus.waiting&&
							video.getId()==onProgressId)){
						video.setUploadStatus(UploadStatus.uploading);
						changebgColor(video);
						uploadVideo(video);
						break;
					}
				}
				for(int i=0; i < videoQueue.size(); i++){
					VideoInfo video = videoQueue.get(i);
					// On an expired session, the current video is set to pause and the pass stops;
					// the outer loop then ends because isExpired is set.
					if(isExpired){
						videoQueue.get(i).setUploadStatus(UploadStatus.pause);
						changebgColor(video);
						break;
					}
					// A pause or lost connection ends the pass without changing any status, so the
					// videos resume on a later pass.
					if(pause||!Common.isConnect(getApplicationContext())){
						running = false;
						break;
					}
					switch(video.getUploadStatus()){
						case waiting :
							video.setUploadStatus(UploadStatus.uploading);
							uploadVideo(video);
							break;
						case pause: queueNumber--;  
							break;
						// The row is deleted now and the video queued so that doDeleteList removes
						// it from videoQueue after this item.
						case cancelOrDelete:
							deleteVideo(video); 
							deleteList.add(video);
							break;
						default : 
							queueNumber--;
							break;
					}
					if(isLogOut) break;
					doDeleteList(deleteList);
				}
				// On logout, the outer loop is left at once; running is cleared below in either
				// case.
				if(!isLogOut)running = false;
				else break;
			}
		}
		// The listener is told whether the run ended because the session expired.
		if(uploadListener!=null)
			uploadListener.onUploadFinish(isExpired);
		running = false;
		UploadManagerActivity.IsRunning = false;
	}

	/**
	 * Called from a bound client. It pauses first and waits for the current upload to stop, so
	 * statuses are changed while no upload is using them. While offline, onPauseProcessing does
	 * not wait, the status is applied directly and deletions are queued too. While online,
	 * cancelOrDelete only queues the video for removal and any other status is applied. Clearing
	 * pause at the end lets runService carry on.
	 */
	public void onChangeStatus(ArrayList<Integer> results, UploadStatus status){
		// While set, an upload that stops now is reported as pending and recorded in onProgressId,
		// so it resumes first.
		isChangeBackground = true;
		onPauseProcessing();
		deleteList = new ArrayList<VideoInfo>();

		for (int id : results) {
			for(int i=0; i < videoQueue.size(); i++){
				VideoInfo video = videoQueue.get(i);
				if(video.getId()==id){
					if(!Common.isConnect(getApplicationContext())){
						if(status == UploadStatus.cancelOrDelete){
							deleteList.add(video); 
						}
						video.setUploadStatus(status);
						changebgColor(video);
						break;
					}
					if(status==UploadStatus.waiting){
						video.setUploadStatus(status);
						break;
					}
					if(status==UploadStatus.cancelOrDelete){
						deleteList.add(video);
						break;
					}
					video.setUploadStatus(status);
					break;
				}
			}
		}
		isChangeBackground = false;
		doDeleteList(deleteList);
		pause = false;
	}
	/**
	 * Each listed video is deleted, then all are removed from the queue, and the list is emptied
	 * so the same list object can be filled again.
	 */
	private void doDeleteList(ArrayList<VideoInfo> deleteList){
			for(VideoInfo info: deleteList){
				deleteVideo(info); 
			}
			videoQueue.removeAll(deleteList);
			deleteList.clear();
	}
	private void deleteVideo(VideoInfo item){
		setAtrribute(item);
		doDelete(item);
	}
	/**
	 * setAtrribute has to come first: run, doPatch and skipReadingFile read filePath, fileSize and
	 * location from the fields, not from the item.
	 */
	private void uploadVideo(VideoInfo item){
		setAtrribute(item);
		tvbDatabase.updateVideoUploadList(item);
		mBuilder.setContentTitle("Uploading "+item.getTitle()).setContentText(filePath)
				.setTicker("Upload video starting")
				.setSmallIcon(R.drawable.ic_launcher);
		Intent notificationIntent = new Intent(getApplicationContext(), UploadManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		mBuilder.setContentIntent(contentIntent);
		mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
		run(item);
	}

	private void setAtrribute(VideoInfo info){
		filePath = info.getPath();
		fileSize = (int) info.getFileSize();
		location = info.getLocation();
	}

	/**
	 * Lets a bound activity call pause, onChangeStatus, onLogout and setUploadListener on this
	 * same service instance.
	 */
	public class LocalBinder extends Binder {
		public TVBUploadResumable getService() {
			return TVBUploadResumable.this;
		}
	}

	public void run(final VideoInfo item){
		try{
			if(uploadListener !=null) uploadListener.onUpdateBgColor(item);
			// The POST stores the new location in the item and the database, so a later retry
			// skips this step and resumes with HEAD.
			if (location==null||location.length()==0||location.contains("null"))
				doPost(item);

			doHead(item);

			// Each round sends up to 10 MB from the current offset, then reads the new offset with
			// HEAD. Example: a 26214400-byte file from offset 0 goes out as 10485760, 10485760 and
			// 5242880 bytes, after which offset equals fileSize and the loop ends.
			patchThread = new Thread(){
				public void run(){
					// A failed round ends only that round; the next sends from the offset the poll read.
					// stopThread ends the loop once run() is over.
					while (offset<fileSize && !pause && !isInterrupted())
					{
						try{
							doPatch();
							doHead(item);
						}catch(Exception e){
						}
					} 
				}
			};

			patchThread.start();
			
			// The calling thread only polls; a poll that does not return OK throws, which ends
			// this attempt through the catch below.
			while(offset<fileSize&&!pause){
				getOffset(item);
			}
			// Aborting the live requests unblocks the patch thread, so the join below can return.
			if(offset<fileSize&&pause) pause();
			// The patch thread's last progress update must not land after the outcome's notification.
			patchThread.join();
			// A last read so that the offset saved below includes the final chunk.
			getOffset(item);
			onProgressId = -1;
			// Outcome: complete gives finish; logout or a status change leaves the status as it is
			// and marks the video to resume first; a pause request gives waiting; anything else
			// gives pause.
			if (offset == fileSize){
				notificationMessage("success");
				item.setUploadStatus(UploadStatus.finish);
			}
			else if(isLogOut||isChangeBackground){
				notificationMessage("Pending Upload","Video upload is pending",
						"Video upload is pending");
				onProgressId = item.getId();
			}
			else{
				if (pause)
				{
					item.setUploadStatus(UploadStatus.waiting);
					notificationMessage("Pause Upload","Video upload is pause",
							"Video upload is pause");
				}else{
					item.setUploadStatus(UploadStatus.pause);
				}
			}
			if(uploadListener !=null) uploadListener.onUpdateBgColor(item);
			item.setOffset(offset);
			tvbDatabase.updateVideoUploadList(item);
		}catch(Exception e){
			// Offline, the video goes back to waiting and resumes first once the connection
			// returns; online and not paused, it is set to pause; a paused video keeps its status.
			if(!Common.isConnect(getApplicationContext())){
				item.setUploadStatus(UploadStatus.waiting);
				onProgressId = item.getId();
			}else if(!pause)
				item.setUploadStatus(UploadStatus.pause);

			// An expired session also stops runService through isExpired, and its notification
			// opens FrontActivity to log in again.
			if(e.toString().contains(TVBConst.IS_EXPIRED)){
				isExpired = true;
				notificationMessage("Expired Session","Your session is expired. Relogin again.",
						"Your session is expired. Relogin again.", FrontActivity.class);
				pause();
			}else{
				notificationMessage(e.toString());
			}
			changebgColor(item);
		}finally{
			try{
				// Clean-up errors are swallowed so that they cannot replace the outcome already
				// recorded.
				stopThread(patchThread);
				clear();
			}catch(Exception e){

			}
		}
	}

	/**
	 * Uses the client field, as the POST, the patch thread's HEAD and the PATCH do.
	 */
	private String executeRequest(HttpRequestBase request, String contentHeader, int status){
		return executeRequest(request, contentHeader, status, false);
	}
	/**
	 * Every call builds a new client and shuts it down afterward. Offset polls use a separate
	 * field, so the polling thread and the patch thread never shut down each other's client. When
	 * the status matches, the result is the reason phrase plus the header value, for example "OK
	 * 1048576", and callers take the part after the space. Errors become the message text. Any
	 * result containing "connection" repeats the same request, in a loop rather than a nested call,
	 * until the request is aborted.
	 */
	private String executeRequest(HttpRequestBase request, String contentHeader, int status, boolean isOffset) {
		HttpResponse response;
		String str = null;
		InputStream content = null;
		do {
			if(isOffset)
				clientOffset = getThreadSafeClient();
			else
				client = getThreadSafeClient();
			try {
				response = getResponse(request,isOffset?clientOffset:client);
				if (response==null) throw new IOException("response is null");
				if (response.getStatusLine().getStatusCode()==status&&contentHeader!=null) {
					str = response.getStatusLine().getReasonPhrase() + 
							" " + response.getHeaders(contentHeader)[0].getValue();
				}else{
					// Any other status gives just the reason phrase, for example "Unauthorized",
					// which fails the callers' "OK" or "Created" check.
					str = response.getStatusLine().getReasonPhrase();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				str = e.getMessage();		
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				str = e.getMessage();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				str = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				str = e.getMessage();
			} finally {
				if (content!=null) {
					try {
						content.close();
					} catch (IOException e) {
						e.printStackTrace();
						str = e.getMessage();
					}
				}
				// Each client serves only one request and is shut down here.
				if(isOffset){
					clientOffset.getConnectionManager().shutdown();
					clientOffset = null;
				}else{
					client.getConnectionManager().shutdown();
					client = null;
				}
			}
		} while(str.toLowerCase().contains("connection") && !request.isAborted());
		return str;
	}
	/**
	 * setProgress(0, 0, false) removes the progress bar from the shared notification.
	 */
	private void notificationMessage(String title, String content, String ticker){
		mBuilder.setContentTitle(title).setContentText(content)
			   .setTicker(ticker).setProgress(0, 0, false);
		mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
	}
	/**
	 * The extras tell the opened activity that the token is missing and which notification id to
	 * handle.
	 */
	private void notificationMessage(String title, String content, String ticker, Class<?> activity){
		mBuilder.setContentTitle(title).setContentText(content).setTicker(ticker).setProgress(0, 0, false);
		Intent notificationIntent = new Intent(this, activity);
		notificationIntent.putExtra("isTokenMissing", true);
		notificationIntent.putExtra("isNotif", true);
		notificationIntent.putExtra("notifId", NOTIFY_ID);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		mBuilder.setContentIntent(contentIntent);
		mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
	}
	/**
	 * The result text is matched case-sensitively in order: "success", "stop", connection trouble,
	 * then a generic error. Example: "response is null" while online gives "Internal system error.
	 * Try again."
	 */
	private void notificationMessage(String str){
		String title, ticker, content;
		if (str.contains("success")){
			title = "Done"; ticker = "Upload Finish 100%"; content = "Uploading is finish";
		}else if(str.contains("stop")){
			title = "Stop"; ticker = "Uploading is stoping"; content = ticker;
		}else if (!Common.isConnect(getApplicationContext())||
				str.contains("connect")||str.contains("http")){
			title = "Error Uploading"; ticker = "No internet connection"; content = ticker;
		}
		else{
			title = "Error Uploading"; ticker = "Internal system error. Try again."; content = ticker;
		}
		mBuilder.setContentTitle(title).setContentText(content).setTicker(ticker).setProgress(0, 0, false);
		mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
	}

	/**
	 * Skips to the given offset and reads up to 10 MB of the remaining bytes; if the file cannot
	 * be opened or read, it returns null.
	 */
	private byte[] skipReadingFile(String path, int size) {
		File myFile = new File(path);
		byte[] bts = null;
		try {
			InputStream in = new FileInputStream(myFile);
			in.skip(size);
			// read at most 10 MB per chunk
			int streamSize = Math.min(in.available(), 10485760);
			bts  = new byte[streamSize];
			in.read(bts, 0, streamSize);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bts;
	}

	/**
	 * Creates the upload resource: the headers carry the token, the total size and the file
	 * extension, and the multipart body carries the title, category and visibility. Only a 201
	 * yields "Created <location>"; any other result is thrown as the exception text for run's
	 * catch.
	 */
	private void doPost(VideoInfo info) throws Exception{
		httppost = new HttpPost(uploadURL);
		httppost.setHeader("Authorization", "Bearer "+tvbAPI.getToken());
		httppost.setHeader("Entity-Length", String.valueOf(info.getFileSize()));
		httppost.setHeader("X-File-Extension",FilenameUtils.getExtension(info.getPath()));
		try {
			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			entity.addPart("video_title",new StringBody(info.getTitle()));
			entity.addPart("video_category_id",new StringBody(String.valueOf(info.getCategory())));
			entity.addPart("is_public",new StringBody(String.valueOf(info.getIsPublic())));
			httppost.setEntity(entity.build());
		} catch (IOException e) {
			e.printStackTrace();
		}

		String result = executeRequest(httppost, "Location", 201);
		httppost = null;
		if (!result.contains("Created"))
			throw new Exception(result);
		else{
			location = result.split(" ")[1].trim();
			info.setLocation(location);
			tvbDatabase.updateVideoUploadList(info);
		}
	}

	/**
	 * Sets offset straight from the server reply, unlike getOffset. Example: "OK 1048576" gives an
	 * offset of 1048576, which is also written to the item and the database.
	 */
	private void doHead(VideoInfo info) throws Exception{
		httpHead = null;
		httpHead = new HttpHead(location);
		httpHead.setHeader("Authorization", "Bearer "+tvbAPI.getToken());
		String result = executeRequest(httpHead, "Offset", 200);
		if (!result.contains("OK")) throw new Exception(result);
		offset = Integer.parseInt(result.split(" ")[1]);
		listener.updateTransferred(offset, fileSize, info);
		info.setOffset(offset);
		tvbDatabase.updateVideoUploadList(info);
	}

	/**
	 * Same HEAD as doHead, but through clientOffset, so the polling thread never shares a client
	 * with the patch thread.
	 */
	private void getOffset(VideoInfo info) throws Exception{
		httpGetOffset = null;
		httpGetOffset = new HttpHead(location);
		httpGetOffset.setHeader("Authorization", "Bearer "+tvbAPI.getToken());
		String result = executeRequest(httpGetOffset, "Offset", 200, true);
		if (!result.contains("OK")) throw new Exception(result);
		// A reply sent before the patch thread's last chunk landed must not move the offset back.
		offset = Math.max(offset, Integer.parseInt(result.split(" ")[1]));
		listener.updateTransferred(offset, fileSize, info);
		info.setOffset(offset);
		tvbDatabase.updateVideoUploadList(info);
	}
	/**
	 * The Offset header and the chunk start both come from the current offset; the server's new
	 * offset is read by the doHead that follows on the patch thread.
	 */
	private void doPatch() throws Exception{
		httpPatch = null;
		httpPatch = new HttpPatch(location);
		
		httpPatch.setHeader("Content-Type", "application/offset+octet-stream");
		httpPatch.setHeader("Offset", String.valueOf(offset));
		httpPatch.setHeader("Authorization", "Bearer "+tvbAPI.getToken());
		httpPatch.setEntity(new ByteArrayEntity(skipReadingFile(filePath, offset)));

		String result = executeRequest(httpPatch, null, 200);
		if (!result.contains("OK")) throw new Exception(result);
	}

	/**
	 * Removes the database row by id, posts a notification and tells the listener to drop the
	 * item.
	 */
	public void doDelete(VideoInfo item){
		if(uploadListener!=null)
			uploadListener.onUpdateBgColor(item);
		tvbDatabase.deleteUploadVideo(item.getId());
		notificationMessage("Delete File", item.getTitle()+" is deleted", 
				item.getTitle()+" is deleted");
		if(uploadListener!=null) 
			uploadListener.onDeleteItem(item);
	}

	/**
	 * Refreshes only once the current time is past the stored expiry, and repeats while the API's
	 * error mentions a connection. Before expiry it returns true without a new token; an exception
	 * gives false.
	 */
	private boolean refreshToken(){
		boolean doUpload = true;
		if (System.currentTimeMillis()>tvbAPI.getExpiredTime()){
			try{
				do{
					doUpload = tvbAPI.refreshToken();
				}while(tvbAPI.getErrorMessage().toLowerCase().contains("connection"));
			}catch(Exception e){
				doUpload = false;
			}
		}
		return doUpload;
	}

	public UploadUpdateListener getUploadListener(){
		return uploadListener;
	}

	public void setUploadListener(UploadUpdateListener uploadListener){
		this.uploadListener = uploadListener;
	}

	/**
	 * Runs on the caller's thread and blocks until runService clears running; while offline it
	 * returns at once.
	 */
	public void onPauseProcessing(){
		pause = true;
		// wait until the running upload has stopped
		while(running&&Common.isConnect(getApplicationContext())){}
	}

	/**
	 * Besides pausing, the flag makes runService leave its loop and makes run report the current
	 * upload as pending.
	 */
	public void onLogout(){
		isLogOut = true;
		onPauseProcessing();
	}

	/**
	 * 30 s connect and 50 s read timeouts, with at most one connection; the throwaway default
	 * client only supplies the scheme registry.
	 */
	private DefaultHttpClient getThreadSafeClient(){
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		ConnManagerParams.setMaxTotalConnections(params, 1);
		HttpConnectionParams.setSoTimeout(params, 50000);
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);
	}

	/**
	 * A HEAD or POST reply that has neither Offset nor Location is taken as a rejected token. The
	 * token is refreshed and the request resent, up to 5 times, until a HEAD carries only Offset
	 * and a POST only Location. Example: a HEAD answered without Offset, followed by a good
	 * refresh and a reply with Offset, stops after one retry. PATCH replies skip this check.
	 */
	private HttpResponse getResponse(HttpRequestBase request, HttpClient httpClient) throws ClientProtocolException,
			IOException{
		int counter = 5;
		boolean newToken = true;
		String method = request.getMethod();
		HttpResponse response = httpClient.execute(request);
		// expected header missing: refresh the token and retry a few times
		if(!response.containsHeader("Location")&&!response.containsHeader("Offset")&&!method.contains("PATCH")){
			while(counter>0&&(!newToken||response.containsHeader("Offset")!=method.contains("HEAD")
					||response.containsHeader("Location")!=method.contains("POST"))){
				counter--;
				if(!Common.isOnConnect(getApplicationContext()))
					throw new IOException("No internet connection");
				newToken = refreshToken();
				if(newToken){
					request.setHeader("Authorization", "Bearer "+tvbAPI.getToken());
					// The refused answer holds the client's one connection until it is read.
					EntityUtils.consume(response.getEntity());
					response = httpClient.execute(request);
				}
			}
		}
		// The IOException text "No internet connection" contains "connection", so executeRequest
		// repeats the request until it is aborted.
		if(!Common.isOnConnect(getApplicationContext()))
			throw new IOException("No internet connection");
		// After five failed refreshes, the API's error message becomes the exception text.
		if(!newToken)
			throw new IOException(tvbAPI.getErrorMessage());
		return response;
	}

	/**
	 * Requests that were already aborted stay in their fields; only live ones are aborted and
	 * dropped.
	 */
	private void clear(){
		if(httpHead != null && !httpHead.isAborted()){
			httpHead.abort();
			httpHead = null;
		}
		if(httpPatch!=null && !httpPatch.isAborted()){
			httpPatch.abort();
			httpPatch = null;
		}
		if(httpGetOffset!=null && !httpGetOffset.isAborted()){
			httpGetOffset.abort();
			httpGetOffset = null;
		}
	}

	/**
	 * Interrupting only sets the flag; the patch loop checks it before each round.
	 */
	private synchronized void stopThread(Thread theThread){
		if(theThread != null) theThread.interrupt();
	}

	/**
	 * Updates the listener's row and saves the video's current state to the database.
	 */
	private void changebgColor(VideoInfo video){
		if(uploadListener!=null)
			uploadListener.onUpdateBgColor(video);
		tvbDatabase.updateVideoUploadList(video);
	}

	/**
	 * Stores the offset in the item and shows it in KB with the item's percentage. Example:
	 * 5242880 of 10485760 bytes shows "Upload 5120 KB of 10240 KB" followed by the item's
	 * percentage.
	 */
	public class ProgressBarListener{
		public void updateTransferred(int num, int totalnum, VideoInfo info) {
			info.setOffset(num);
			String msg = "Upload "+info.getOffset()/1024
					+" KB of "+totalnum/1024 +" KB";
			msg+= " " + info.getPercentage()+"%";
			mBuilder.setContentText(msg).setProgress(totalnum, num, false);
			mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
			if(uploadListener !=null) uploadListener.onProgressUpdate(info, info.getPercentage());
		}
	}
}
