/*
 * Shows upload items as rows with a progress bar and percentage text; each item is a String array
 * whose element 0 is the title. getView records the bar and text of each row it binds in comp at
 * that item's position. updateProgress then writes a new percentage straight into the views of an
 * item on screen.
 */
package com.telmerix.rtvbroadcaster.archive;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.R;

import java.util.ArrayList;

public class ArchiveUploadVideoAdaptor extends BaseAdapter {
	
	private ArrayList<String[]> items;
	private Activity activity;
	/**
	 * Indexed by item position; an entry is null where no row currently shows that item.
	 */
	private ArrayList<ArchiveUploadVideoCompObj> comp;
	
	
	public ArchiveUploadVideoAdaptor(Activity activity, ArrayList<String[]> items) {
		this.activity = activity;
		this.items = items;
		comp = new ArrayList<ArchiveUploadVideoCompObj>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String[] getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		if(convertView == null)
			convertView = inflater.inflate(R.layout.archive_upload_video_item, null);

		String[] data = items.get(position);

		TextView txtTitle = (TextView) convertView.findViewById(R.id.archive_upload_video_item_txt_title);
		txtTitle.setText(data[0]);

		ProgressBar pbUpload = (ProgressBar) convertView.findViewById(R.id.archive_upload_video_item_pb_upload);
		pbUpload.setMax(100);
		TextView txtProgress = (TextView) convertView.findViewById(R.id.archive_upload_video_item_txt_upload);

		// comp is indexed by item position. A recycled row leaves the position it showed before.
		for (int i = 0; i < comp.size(); i++)
			if (comp.get(i) != null && comp.get(i).getPbUpload() == pbUpload) comp.set(i, null);
		while (comp.size() <= position) comp.add(null);
		comp.set(position, new ArchiveUploadVideoCompObj(pbUpload, txtProgress));

		return convertView;
	}
	
	/**
	 * percent is expected in 0–100 to match setMax(100); 45 fills the bar to 45% and shows "45%".
	 * An itemNum beyond comp's size throws IndexOutOfBoundsException; an item with no row on
	 * screen is skipped.
	 */
	public void updateProgress(int itemNum, int percent) {
		ArchiveUploadVideoCompObj localComp = comp.get(itemNum);
		if (localComp == null) return;
		localComp.getPbUpload().setProgress(percent);
		localComp.getTxtProgress().setText(percent + "%");
		// Rows rebound after this call register their views in comp again.
		notifyDataSetChanged();
	}
	

}
