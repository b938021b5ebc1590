/*
 * Holds one upload entry: stored fields such as id, path, offset, category and status, plus size,
 * name and extension read from the file at the path. It also keeps references to the row's views,
 * set through its setters, so the activity can update a row in place. Status follows one rule:
 * once the offset reaches the file size, any status except cancelOrDelete is stored as finish.
 * Percentage, color and status label are all derived from the offset and the status.
 */
package com.telmerix.rtvbroadcaster.upload;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.Common.UploadStatus;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class VideoInfo{
	private int id;
	private String title;
	private String categoryName;
	private String path;
	private String fileExt;
	private String location;
	private int offset;
	private int category;
	private int isPublic;
	private long fileSize;
	private String fileName;
	private boolean selected;
	/**
	 * Volatile view and display fields, written from other threads and read on the UI thread.
	 */
	private volatile LinearLayout linlay;
	private volatile ProgressBar mProgressBar;
	private volatile TextView percentageTextView;
	private volatile TextView amountTextView;
	private volatile String mAmount;
	private volatile String mPercentage;
	private volatile Integer mProgress;
	private volatile LinearLayout mImage;
	private volatile Integer bgColor;
	private boolean isPause;
	private int order;
	private UploadStatus uploadStatus;
	private volatile LinearLayout backLayout;

	/**
	 * A null status is filled in through setUploadStatus, so it becomes pause, or finish if the
	 * upload is complete.
	 */
	public UploadStatus getUploadStatus() {
		if (uploadStatus == null) {
			this.setUploadStatus(UploadStatus.pause);
		}
		return uploadStatus;
	}

	/**
	 * Example: with offset 5000 and size 5000, setting waiting stores finish, while cancelOrDelete
	 * is stored as given. With no path, size is 0, so any entry counts as complete.
	 */
	public void setUploadStatus(UploadStatus uploadStatus) {
		if (isFinish() && uploadStatus != UploadStatus.cancelOrDelete) {
			this.uploadStatus = UploadStatus.finish;
		}
		else {
			this.uploadStatus = uploadStatus;
		}
	}

	public String getmAmount() {
		return mAmount;
	}

	public void setmAmount(String mAmount) {
		this.mAmount = mAmount;
	}

	public int getId() {
		return id;
	}

	/**
	 * order always follows the id.
	 */
	public void setId(int id) {
		this.id = id;
		this.order = id;
	}

	public boolean isPause() {
		return isPause;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	public String getLocation() {
		return (location == null) ? "" : location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setMpercentage(String mPercentage) {
		this.mPercentage = mPercentage;
	}

	public String getMPercentage() {
		return this.mPercentage;
	}

	public void setBgColor(Integer bgColor) {
		this.bgColor = bgColor;
	}

	public Integer getBgColor() {
		return bgColor;
	}

	public LinearLayout getmImage() {
		return mImage;
	}

	public void setmImage(LinearLayout mImage) {
		this.mImage = mImage;
	}

	public void setPercentageTextView(TextView percentageTextView) {
		this.percentageTextView = percentageTextView;
	}

	public VideoInfo() {

	}

	/**
	 * Builds a new entry that has no id yet and starts as waiting. setPath runs before mAmount so
	 * the size is known, e.g. offset 0 on a 3145728-byte file gives "0 KB of 3072 KB".
	 */
	public VideoInfo(String title, String path, String location, int offset, int category, int isPublic, Context c) {
		this.title = title;
		this.offset = offset;
		this.category = category;
		this.isPublic = isPublic;
		this.location = location;

		this.setPath(path);
		this.uploadStatus = UploadStatus.waiting;
		categoryName = Common.getCategoryName(c, category);
		mAmount = (this.offset / 1024) + " KB of " + (fileSize / 1024) + " KB";
	}

	/**
	 * status is an index into UploadStatus.values(); an out-of-range value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public VideoInfo(int id, String title, String path, String location, int offset, int category, int isPublic, int status, Context c) {
		this.id = id;
		this.title = title;
		this.offset = offset;
		this.category = category;
		this.isPublic = isPublic;
		this.location = location;
		categoryName = Common.getCategoryName(c, category);
		this.setPath(path);

		mAmount = (this.offset / 1024) + " KB of " + (fileSize / 1024) + " KB";
		this.order = id;
		this.uploadStatus = UploadStatus.values()[status];
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	/**
	 * A null path leaves path, size, name and extension unset, with size staying 0. File.length
	 * returns 0 for a missing file, so such an entry also counts as complete.
	 */
	private void setPath(String path) {
		if (path == null) {
			return;
		}
		this.path = path;
		fileSize = new File(path).length();
		fileName = getFileName(path);
		fileExt = FilenameUtils.getExtension(path);
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getIsPublic() {
		return this.isPublic;
	}

	public void setIsPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public String getFileName() {
		return this.fileName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public ProgressBar getProgressBar() {
		return this.mProgressBar;
	}

	public TextView getPercentageTextView() {
		return percentageTextView;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.mProgressBar = progressBar;
	}

	public Integer getProgress() {
		return mProgress;
	}

	public void setProgress(Integer progress) {
		this.mProgress = progress;
	}

	/**
	 * Takes the last "/" segment, e.g. "/sdcard/DCIM/clip.mp4" gives "clip.mp4". split drops
	 * trailing empty segments, so "a/b/" gives "b".
	 */
	private String getFileName(String filePath) {
		String[] s = filePath.split("/");
		return s[s.length - 1];
	}

	/**
	 * Float division truncated to int, e.g. 1536 of 2048 gives 75. With size 0, offset 0 gives
	 * NaN, which casts to 0, and a positive offset gives Integer.MAX_VALUE.
	 */
	public int getPercentage() {
		return (int) ((float) offset / fileSize * 100);
	}

	public boolean isFinish() {
		return offset >= fileSize;
	}

	/**
	 * waiting and any status without its own case share one color.
	 */
	public int selectColor() {
		int color;
		switch (getUploadStatus()) {
			case uploading:
				color = Color.parseColor("#c0ffc4");
				break;
			case waiting:
				color = Color.parseColor("#f1f1f1");
				break;
			case pause:
				color = Color.parseColor("#ffc891");
				break;
			case finish:
				color = Color.parseColor("#c0efff");
				break;
			default:
				color = Color.parseColor("#f1f1f1");
				break;
		}
		return color;
	}

	/**
	 * cancelOrDelete and any status without its own case map to "Cancel".
	 */
	public String getStatusText() {
		String status;
		switch (getUploadStatus()) {
			case uploading:
				status = "Upload";
				break;
			case waiting:
				status = "Wait";
				break;
			case pause:
				status = "Idle";
				break;
			case finish:
				status = "Finish";
				break;
			default:
				status = "Cancel";
				break;
		}
		return status;
	}

	public void setAmount(TextView amountTextView) {
		this.amountTextView = amountTextView;
	}

	public TextView getAmount() {
		return this.amountTextView;
	}

	public void setLinLay(LinearLayout linLay) {
		this.linlay = linLay;
	}

	public LinearLayout getLinLay() {
		return this.linlay;
	}

	public String getCategoryName() {
		return this.categoryName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public LinearLayout getBackLayout() {
		return backLayout;
	}

	public void setBackLayout(LinearLayout backLayout) {
		this.backLayout = backLayout;
	}

}
