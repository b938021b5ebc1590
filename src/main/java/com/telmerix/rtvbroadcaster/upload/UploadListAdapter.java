/*
 * Shows video uploads as swipeable rows with a thumbnail, title, category, progress and status,
 * plus buttons that depend on the upload state. Each button forwards its row position to
 * UploadManagerActivity: either to onButtonClick with a target state, or to its swipelistview to
 * close or dismiss the row. Each bind hands the row's progress bar, percentage text, amount text
 * and layouts to the VideoInfo being shown. A reused row first takes these widgets back from the
 * VideoInfo it showed before, so one set of widgets is held by one VideoInfo at a time.
 */
package com.telmerix.rtvbroadcaster.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.lib.imageloader.ImageLoader;

import java.util.ArrayList;

public class UploadListAdapter extends ArrayAdapter<VideoInfo>
{

	private ArrayList<VideoInfo>		videos;
	private Context						context;
	private UploadManagerActivity		manager;
	private ImageLoader					imgLoader;
	/**
	 * Stored and returned as given; nothing in this adapter reads it.
	 */
	private Common.UploadStatus		notHiddenState;

	public UploadListAdapter(Context act, ArrayList<VideoInfo> videos, UploadManagerActivity manager, ListView lv)
	{
		super(act, R.layout.activity_upload_video_list_item, videos);
		this.videos = videos;
		context = act;
		this.manager = manager;
		// One ImageLoader per adapter fetches the thumbnails for every row.
		imgLoader = new ImageLoader(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final VideoInfo video = videos.get(position);
		ViewHolder holder;
		View row = convertView;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (row == null)
		{
			row = inflater.inflate(R.layout.activity_upload_video_list_item, parent, false);
			holder = new ViewHolder();

			holder.title = (TextView) row.findViewById(R.id.video_upload_title);
			holder.category = (TextView) row.findViewById(R.id.video_upload_category);
			holder.progressBar = (ProgressBar) row.findViewById(R.id.video_upload_progress);
			holder.percentage = (TextView) row.findViewById(R.id.video_upload_percentage);
			holder.amountUpload = (TextView) row.findViewById(R.id.video_upload_amount_uploaded);
			holder.status = (TextView) row.findViewById(R.id.video_upload_progress_status);
			holder.image = (ImageView) row.findViewById(R.id.video_upload_thumb);
			holder.linlay = (LinearLayout) row.findViewById(R.id.front);
			holder.backLayout = (LinearLayout) row.findViewById(R.id.back);
			// Records which VideoInfo holds this row's widgets, so a later reuse can detach them
			// from it.
			holder.videoUpload = video;

			holder.btnNo = (Button) row.findViewById(R.id.btn_delete_no);
			// Listeners are created once per inflated row and read the position from the button's
			// tag, which is set on every bind below.
			holder.btnNo.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = (Integer) v.getTag();
					manager.swipelistview.closeAnimate(position);
				}
			});
			holder.btnYes = (Button) row.findViewById(R.id.btn_delete_yes);
			// Yes closes the swiped row and then dismisses it; No only closes it.
			holder.btnYes.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = (Integer) v.getTag();
					manager.swipelistview.closeAnimate(position);
					manager.swipelistview.dismiss(position);
				}
			});
			holder.btnUpload = (Button) row.findViewById(R.id.video_upload_button_play);
			holder.btnUpload.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = (Integer) v.getTag();
					// Upload asks the activity for the waiting state for this row's video; Pause
					// asks for pause.
					manager.onButtonClick(Common.UploadStatus.waiting, position);
				}
			});
			holder.btnPause = (Button) row.findViewById(R.id.video_upload_button_pause);
			holder.btnPause.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = (Integer) v.getTag();
					manager.onButtonClick(Common.UploadStatus.pause, position);
				}
			});
			holder.btnDelete = (Button) row.findViewById(R.id.video_upload_button_delete);
			holder.btnDelete.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = (Integer) v.getTag();
					manager.swipelistview.closeAnimate(position);
					manager.swipelistview.dismiss(position);
				}
			});

			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();

			// Clearing the old video's references keeps it from updating widgets that now show
			// another video.
			holder.videoUpload.setProgressBar(null);
			holder.videoUpload.setmImage(null);
			holder.videoUpload.setPercentageTextView(null);
			holder.videoUpload.setAmount(null);
			holder.videoUpload.setLinLay(null);

			holder.videoUpload = video;
			holder.videoUpload.setProgressBar(holder.progressBar);
			holder.videoUpload.setPercentageTextView(holder.percentage);
			holder.videoUpload.setAmount(holder.amountUpload);
			holder.videoUpload.setLinLay(holder.linlay);
			holder.videoUpload.setOffset(video.getOffset());
		}

		// A reused row can sit at a new position, so all five tags are rewritten on each bind.
		holder.btnUpload.setTag(position);
		holder.btnPause.setTag(position);
		holder.btnDelete.setTag(position);
		holder.btnYes.setTag(position);
		holder.btnNo.setTag(position);

		holder.title.setText(video.getTitle());
		holder.category.setText("Category: " + video.getCategoryName());
		holder.amountUpload.setText(video.getmAmount());
		holder.linlay.setBackgroundColor(video.selectColor());
		// The percentage is drawn against a maximum of 100; a value of 42 fills 42 percent of the
		// bar and shows "42%".
		holder.progressBar.setProgress(video.getPercentage());
		holder.progressBar.setMax(100);
		holder.percentage.setText(video.getPercentage() + "%");

		imgLoader.DisplayVideoThumb(video.getPath(), holder.image);

		String status = "idle";
		// Uploading and waiting both show only pause, and finish shows only delete and hides the
		// back layout. Any other state shows only upload and leaves the status "idle".
		switch (video.getUploadStatus())
		{
			case uploading:
				holder.btnUpload.setVisibility(View.GONE);
				holder.btnPause.setVisibility(View.VISIBLE);
				holder.btnDelete.setVisibility(View.GONE);
				status = "upload";
				break;
			case waiting:
				holder.btnUpload.setVisibility(View.GONE);
				holder.btnPause.setVisibility(View.VISIBLE);
				holder.btnDelete.setVisibility(View.GONE);
				status = "queue";
				break;
			case finish:
				holder.btnUpload.setVisibility(View.GONE);
				holder.btnPause.setVisibility(View.GONE);
				holder.btnDelete.setVisibility(View.VISIBLE);
				holder.backLayout.setVisibility(View.GONE);
				status = "finish";
				break;
			default:
				holder.btnUpload.setVisibility(View.VISIBLE);
				holder.btnPause.setVisibility(View.GONE);
				holder.btnDelete.setVisibility(View.GONE);
				break;
		}
		holder.status.setText(status);

		// Attaches this row's widgets to the video in both branches, which also covers a freshly
		// inflated row that skipped the reuse branch.
		video.setBackLayout(holder.backLayout);
		video.setAmount(holder.amountUpload);
		video.setProgressBar(holder.progressBar);
		video.setPercentageTextView(holder.percentage);
		video.setLinLay(holder.linlay);

		return row;
	}

	/**
	 * Counts the videos whose selected flag is set; with five videos and two selected it returns
	 * 2.
	 */
	public int getSelectedNumber()
	{
		int buffer = 0;
		for (VideoInfo item : videos)
		{
			buffer += (item.isSelected()) ? 1 : 0;
		}
		return buffer;
	}

	public ArrayList<VideoInfo> getAllInfo()
	{
		// Returns the list passed to the constructor, not a copy, so changes to it reach the rows.
		return videos;
	}

	public Common.UploadStatus getNotHiddenState()
	{
		return notHiddenState;
	}

	public void setNotHiddenState(Common.UploadStatus notHiddenState)
	{
		this.notHiddenState = notHiddenState;
	}

	private static class ViewHolder
	{
		public TextView		title;
		public TextView		category;
		public ProgressBar	progressBar;
		public TextView		percentage;
		public TextView		amountUpload;
		public Button		btnYes;
		public Button		btnNo;
		public Button		btnUpload;
		public Button		btnPause;
		public Button		btnDelete;
		public TextView		status;
		public ImageView	image;
		public LinearLayout	linlay;
		public LinearLayout	backLayout;
		public VideoInfo	videoUpload;
	}
}
