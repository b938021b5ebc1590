/*
 * Runs the screen that lists queued video uploads in a swipeable list and keeps it in step with
 * the upload service. init loads the static videoList from the database. runService hands a copy
 * of that list to TVBUploadResumable.videoQueue and starts the service. The service's callbacks
 * (progress, status color, delete, finish) then find rows by id and update them on the UI thread.
 * The static IsRunning flag records whether a run is active: runService, resumeUpload and
 * addListVideo set it, onUploadFinish clears it, and syncronize refreshes it from mService. Swipe
 * handling keeps rows that are uploading or waiting from being swiped, and dismissing a row either
 * deletes it or sends it to the service as cancelOrDelete.
 */
package com.telmerix.rtvbroadcaster.upload;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.Common.UploadStatus;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBUploadResumable;
import com.telmerix.rtvbroadcaster.lib.tvbapi.UploadUpdateListener;

import java.util.ArrayList;

public class UploadManagerActivity extends TVBActionBarActivity {
	private UploadListAdapter adapter;
	/**
	 * Static, so every instance shares one list; each init replaces it with a fresh copy of the
	 * database rows.
	 */
	private static ArrayList<VideoInfo> videoList;
	public SwipeListView swipelistview;
	private TextView txtNoVideo;
	/**
	 * Static run flag that outlives the activity. runService and addListVideo set it,
	 * onUploadFinish clears it, and syncronize overwrites it when mService exists.
	 */
	public static boolean IsRunning = false;
	public static Intent intent;
	/**
	 * Set by onUploadFinish and read once by finish to pick the result code.
	 */
	private boolean IsExpired = false;

	public UploadManagerActivity() {
		init();
	}

	public UploadManagerActivity(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Both constructors call this, so the list is loaded before onCreate. The database is also
	 * given to the service class through its static field, so both sides use the same instance.
	 */
	private void init() {
		tvbDatabase = TVBDatabase.getInstance(this);
		TVBUploadResumable.tvbDatabase = tvbDatabase;
		videoList = new ArrayList<VideoInfo>(tvbDatabase.getAllVideoUploadList());
	}

	@Override
	public void onProgressUpdate(VideoInfo info, int percentage) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						for (VideoInfo listedVideo : adapter.getAllInfo()) {
							if (info.getId() == listedVideo.getId()) {
								String mAmount = (info.getOffset() / 1024) + " KB of "
										+ (info.getFileSize() / 1024) + " KB";
								listedVideo.setOffset(info.getOffset());
								listedVideo.setProgress(info.getPercentage());
								listedVideo.setMpercentage(info.getPercentage() + "%");

								listedVideo.setmAmount(mAmount);
								listedVideo.getProgressBar().setProgress(listedVideo.getProgress());
								listedVideo.getPercentageTextView().setText(listedVideo.getMPercentage());
								listedVideo.getAmount().setText(listedVideo.getmAmount());
								adapter.notifyDataSetChanged();
								break;
							}
						}
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			e.toString();
		}
	}

	@Override
	public void onUpdateBgColor(VideoInfo info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					for (VideoInfo listedVideo : adapter.getAllInfo()) {
						if (info.getId() == listedVideo.getId()) {
							listedVideo.setUploadStatus(info.getUploadStatus());
							listedVideo.setBgColor(listedVideo.selectColor());
							listedVideo.getLinLay().setBackgroundColor(listedVideo.getBgColor());
							String mAmount = (info.getOffset() / 1024) + " KB of " + (info.getFileSize() / 1024) + " KB";
							listedVideo.setmAmount(mAmount);

							listedVideo.getAmount().setText(listedVideo.getmAmount());
							listedVideo.getPercentageTextView().setText(listedVideo.getMPercentage());
							adapter.notifyDataSetChanged();
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_upload_video_list);
		// Must run before the adapter is built so rows already show the statuses held in the
		// service's queue.
		syncronize();
		txtNoVideo = (TextView) findViewById(R.id.no_video);
		swipelistview = (SwipeListView) findViewById(R.id.video_list_upload);
		adapter = new UploadListAdapter(this, videoList, this, swipelistview);

		swipelistview.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
		swipelistview.setOffsetLeft(convertDpToPixel(0f));
		swipelistview.setOffsetRight(convertDpToPixel(0f));
		swipelistview.setAnimationTime(200);
		swipelistview.setSwipeOpenOnLongPress(false);

		swipelistview.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
				VideoInfo currentVideo = adapter.getItem(position);
				if (videoList.get(position).getUploadStatus() == UploadStatus.finish) {
					swipelistview.dismiss(position);
					swipelistview.closeAnimate(position);
				}
				else{
					currentVideo.getBackLayout().setAlpha(0f);
					currentVideo.getBackLayout().setVisibility(View.VISIBLE);
					currentVideo.getBackLayout().animate().alpha(1f).setDuration(200);
				}
				
				
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				VideoInfo currentVideo = adapter.getItem(position);
				currentVideo.getBackLayout().setVisibility(View.GONE);
			}

			@Override
			public int onChangeSwipeMode(int position) {
				VideoInfo videoDetail = adapter.getItem(position);
				if ((videoDetail.getUploadStatus() == UploadStatus.uploading || videoDetail.getUploadStatus() == UploadStatus.waiting))
					return SwipeListView.SWIPE_MODE_NONE;
				else
					return super.onChangeSwipeMode(position);
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onClickFrontView(int position) {
				VideoInfo v = adapter.getItem(position);
				if (v.getUploadStatus() == UploadStatus.pause)
					swipelistview.openAnimate(position);
			}

			@Override
			public void onClickBackView(int position) {
				VideoInfo v = adapter.getItem(position);
				if (v.getUploadStatus() == UploadStatus.pause)
					swipelistview.closeAnimate(position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				int position = reverseSortedPositions[0];
				VideoInfo v = adapter.getItem(position);
				if (v.getUploadStatus() != UploadStatus.finish && IsRunning == true)
					onButtonClick(UploadStatus.cancelOrDelete, position);
				else {
					tvbDatabase.deleteUploadVideo(v.getId());
					adapter.remove(v);
				}

				adapter.notifyDataSetChanged();
			}
		});
		swipelistview.setAdapter(adapter);

		isEmpty();
	}

	/**
	 * Linear search by id in the static list; returns null when no row matches, and callers
	 * dereference the result without checking.
	 */
	private VideoInfo getVideoListItem(int id) {
		for (VideoInfo item : videoList) {
			if (item.getId() == id)
				return item;
		}
		return null;
	}

	/**
	 * Scales by densityDpi / 160 and truncates, e.g. 10 dp at 480 dpi gives 30 px.
	 */
	private int convertDpToPixel(float dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	public void setContext(Context c) {
		this.context = c;
	}

	/**
	 * Sums byte offsets into an int, so a total above Integer.MAX_VALUE wraps.
	 */
	public int getTotalUploadSize() {
		int buffer = 0;
		for (VideoInfo item : videoList) {
			buffer += item.getOffset();
		}
		return buffer;
	}

	public int getTotalFileSize() {
		int buffer = 0;
		for (VideoInfo item : videoList) {
			// The compound += narrows each long sum back to int.
			buffer += item.getFileSize();
		}
		return buffer;
	}

	public int getCount() {
		return videoList == null ? 0 : videoList.size();
	}

	/**
	 * Selected rows are unselected and their entries in videoList are marked waiting. The service
	 * is then started with the whole list.
	 */
	public void resumeUpload() {
		if (this.adapter != null) {
			for (int i = 0; i < this.adapter.getCount(); i++) {
				VideoInfo item = adapter.getItem(i);
				if (item.isSelected()) {
					item.setSelected(false);
					getVideoListItem(item.getId()).setUploadStatus(UploadStatus.waiting);
				}
			}
		}

		IsRunning = true;

		runService();
	}

	private void runService() {
		intent = new Intent(context, TVBUploadResumable.class);
		// The service reads a snapshot copy, so later changes to videoList do not reach its queue;
		// addListVideo appends to the queue directly instead.
		TVBUploadResumable.videoQueue = new ArrayList<VideoInfo>(videoList);
		context.startService(intent);
		IsRunning = true;
	}

	/**
	 * The database insert supplies the id, and setId also sets order. During a run the item goes
	 * only to the service queue; otherwise it joins videoList and a new run starts.
	 */
	public void addListVideo(VideoInfo item) {
		item.setUploadStatus(UploadStatus.waiting);
		int id = tvbDatabase.insertUploadVideoList(item);
		item.setId(id);
		if (IsRunning) {
			TVBUploadResumable.videoQueue.add(item);
		}
		else{
			IsRunning = true;
			videoList.add(item);
			resumeUpload();
		}
	}

	public int getVideoNumberByStatus() {
		return getVideoNumberByStatus(null);
	}

	/**
	 * With null it counts unfinished items (offset below file size); otherwise it counts items
	 * with exactly that status.
	 */
	public int getVideoNumberByStatus(UploadStatus uploadStatus) {
		int buffer = 0;
		if (uploadStatus == null) {
			for (VideoInfo item : videoList) {
				if (!item.isFinish()) {
					buffer++;
				}
			}
			return buffer;
		}
		else {
			for (VideoInfo item : videoList) {
				if (item.getUploadStatus() == uploadStatus) {
					buffer++;
				}
			}
			return buffer;
		}
	}

	/**
	 * Persists each item after the change; items whose offset has reached their size stay finish.
	 */
	public void onSetAllVideoStatus(UploadStatus status) {
		for (VideoInfo item : videoList) {
			item.setUploadStatus(status);
			tvbDatabase.updateVideoUploadList(item);
		}
	}

	/**
	 * Holds the last button task so that a second click is ignored while one is still running.
	 */
	private AsyncTask<Integer, Void, ArrayList<Integer>> changeButton;

	/**
	 * The status travels as its ordinal in the Integer params and is rebuilt in doInBackground.
	 * Waiting with no active run marks the row and starts the service; every other case passes the
	 * single id to mService.onChangeStatus. Afterwards the list refreshes, the dialog closes, and
	 * a pause shows the swipe-to-delete hint.
	 */
	public void onButtonClick(final UploadStatus status, int position) {
		if (changeButton == null || changeButton.getStatus() != AsyncTask.Status.RUNNING) {
			progressDialog = Common.showProgressDialog(this, getString(R.string.processing));
			changeButton = new AsyncTask<Integer, Void, ArrayList<Integer>>() {
				UploadStatus status;

				@Override
				protected ArrayList<Integer> doInBackground(Integer... params) {
					int position = params[0];
					status = UploadStatus.values()[params[1]];

					ArrayList<Integer> buffer = new ArrayList<Integer>();
					buffer.add(adapter.getItem(position).getId());

					if (status == UploadStatus.waiting && IsRunning == false) {
						getVideoListItem(buffer.get(0)).setUploadStatus(status);
						runService();
					}
					else
						mService.onChangeStatus(buffer, status);

					return buffer;
				}

				@Override
				protected void onPostExecute(ArrayList<Integer> result) {
					adapter.notifyDataSetChanged();
					progressDialog.dismiss();
					this.cancel(true);
					if (status == UploadStatus.pause) {
						Common.showToast(getApplicationContext(), getString(R.string.swipe_for_delete));
					}
				}
			};
			changeButton.execute(position, status.ordinal());
		}
	}

	/**
	 * Keeps the static flag when there is no service, otherwise takes the service's state. For
	 * each row the first queue entry with the same id supplies the status, and the amount text
	 * becomes the status label (e.g. "Wait") instead of the KB figures.
	 */
	private void syncronize() {
		IsRunning = mService == null ? IsRunning : mService.isRunning();
		if (IsRunning) {
			for (int i = 0; i < videoList.size(); i++) {
				for (int j = 0; j < TVBUploadResumable.videoQueue.size(); j++) {
					if (videoList.get(i).getId() == TVBUploadResumable.videoQueue.get(j).getId()) {
						videoList.get(i).setUploadStatus(TVBUploadResumable.videoQueue.get(j).getUploadStatus());
						videoList.get(i).setmAmount(videoList.get(i).getStatusText());
						videoList.get(i).setBgColor(videoList.get(i).selectColor());
						break;
					}
				}
			}
		}
	}

	@Override
	public void onUploadFinish(boolean IsExpired) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reloads the list from the database once uploads end, and shows it.
				init();
				adapter = new UploadListAdapter(UploadManagerActivity.this, videoList, UploadManagerActivity.this, swipelistview);
				swipelistview.setAdapter(adapter);
				IsRunning = false;
				isEmpty();
				UploadManagerActivity.this.IsExpired = IsExpired;
				
				if (IsExpired) {
					finish();
				}

				intent = null;
			}
		});
	}

	@Override
	public void onDeleteItem(VideoInfo video) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (VideoInfo needToDelete : adapter.getAllInfo()) {
					if (video.getId() == needToDelete.getId()) {
						adapter.remove(needToDelete);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});
	}

	/**
	 * Shows the no-video text only when the adapter has no rows. Returns true when there are no
	 * rows, and also before an adapter exists.
	 */
	private boolean isEmpty() {
		boolean isEmpty = true;
		if (this.adapter != null) {
			isEmpty = this.adapter.getCount() > 0;
			txtNoVideo.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
			return !isEmpty;
		}

		return isEmpty;
	}

	@Override
	public void finish() {
		// Returns the launching intent with RESULT_EXPIRED if the last run ended expired,
		// otherwise RESULT_OK.
		Intent intent = getIntent();
		// The flag is cleared so a later finish reports RESULT_OK.
		setResult(IsExpired ? RESULT_EXPIRED : RESULT_OK, intent);
		IsExpired = false;
		super.finish();
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	protected int getMenu() {
		return R.menu.menu_empty;
	}

	@Override
	protected boolean isActionBarShow() {
		return true;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.title_upload_manager);
	}

	@Override
	protected boolean isEnableSearch() {
		return false;
	}

	@Override
	protected boolean isNoParentActivity() {
		return true;
	}

	@Override
	protected UploadUpdateListener getUploadListener() {
		return this;
	}
}
