/*
 * Holds the progress bar and text label that show one upload's progress, so upload code can reach
 * both views through one object. Either view can be swapped later with its setter.
 */
package com.telmerix.rtvbroadcaster.archive;

import android.widget.ProgressBar;
import android.widget.TextView;

public class ArchiveUploadVideoCompObj {
	private ProgressBar pbUpload;
	private TextView txtProgress;
	
	public ArchiveUploadVideoCompObj(ProgressBar pbUpload, TextView txtProgress){
		this.pbUpload = pbUpload;
		this.txtProgress = txtProgress;
	}
	
	public ProgressBar getPbUpload() {
		return pbUpload;
	}
	
	public void setPbUpload(ProgressBar pbUpload) {
		this.pbUpload = pbUpload;
	}
	
	public TextView getTxtProgress() {
		return txtProgress;
	}
	
	public void setTxtProgress(TextView txtProgress) {
		this.txtProgress = txtProgress;
	}
}
