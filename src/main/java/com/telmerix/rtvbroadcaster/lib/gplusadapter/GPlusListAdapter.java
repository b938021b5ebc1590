package com.telmerix.rtvbroadcaster.lib.gplusadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter whose rows slide and fade in as the list scrolls down past them, faster when
 * the list moves fast. Subclasses build the rows in getRowView.
 */
public abstract class GPlusListAdapter extends BaseAdapter {
	private static final long DURATION = 400;
	private final SpeedScrollListener scrollListener;
	private final float height;
	private int lastAnimatedPosition = -1;

	public GPlusListAdapter(Context context, SpeedScrollListener scrollListener, List<?> items) {
		this.scrollListener = scrollListener;
		this.height = context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = getRowView(position, convertView, parent);
		if (position > lastAnimatedPosition && scrollListener.getSpeed() > 0) {
			long duration = (long) (DURATION / Math.max(1.0, scrollListener.getSpeed() / 10));
			row.setTranslationY(height / 4);
			row.setAlpha(0f);
			row.animate().translationY(0).alpha(1f).setDuration(duration);
		}
		lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
		return row;
	}

	protected abstract View getRowView(int position, View convertView, ViewGroup parent);
}
