/*
 * Shows each Setting as a row with its name and its value. The adapter keeps its own copy of the
 * given list and reads both the items and the count only from that copy. Row views are reused
 * through SettingListViewItem holders, and both texts are rewritten on every bind.
 */
package com.telmerix.rtvbroadcaster.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.R;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter extends ArrayAdapter<Setting>
{
	private LayoutInflater		mInflater;
	private ArrayList<Setting>	settings;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use when instantiating views.
	 * @param objects
	 *            The objects to represent in the ListView.
	 */
	public SettingAdapter(Context context, int resource, List<Setting> objects)
	{
		super(context, resource, objects);
		// Starts Crashlytics crash reporting with the given context; this runs each time an
		// adapter is built.
		Crashlytics.start(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new ArrayList, so later changes to the caller's list don't change what this adapter
		// shows.
		settings = new ArrayList<Setting>(objects);
	}

	@Override
	public Setting getItem(int position)
	{
		return settings.get(position);
	}

	@Override
	public int getCount()
	{
		return settings.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SettingListViewItem holder;
		Setting item = getItem(position);

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.activity_settings_setting_item, null);
			holder = new SettingListViewItem();
			holder.item = (TextView) convertView.findViewById(R.id.activity_settings_setting_item_item);
			holder.value = (TextView) convertView.findViewById(R.id.activity_settings_setting_item_value);

			convertView.setTag(holder);
		}
		else
		{
			holder = (SettingListViewItem) convertView.getTag();
		}

		// Both texts are set on every bind, so a recycled row never keeps the previous setting's
		// name or value.
		holder.item.setText(item.getSettingName());
		holder.value.setText(item.getSettingValue());
		return convertView;
	}
}
