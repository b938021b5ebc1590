package com.telmerix.rtvbroadcaster.lib.tvbapi;

import com.telmerix.rtvbroadcaster.upload.VideoInfo;

/**
 * What the upload service reports to the screen bound to it.
 */
public interface UploadUpdateListener {
	public void onProgressUpdate(VideoInfo video, int percentage);

	public void onUpdateBgColor(VideoInfo video);

	public void onDeleteItem(VideoInfo video);

	public void onUploadFinish(boolean isExpired);
}
