package com.telmerix.rtvbroadcaster.lib.gplusadapter;

import android.widget.AbsListView;

/**
 * Measures how fast a list scrolls, for the row animation, and asks its callbacks for more when
 * the list nears its end.
 */
public class SpeedScrollListener implements AbsListView.OnScrollListener {
	/**
	 * How many rows before the end the next page is asked for.
	 */
	private static final int THRESHOLD = 2;

	public interface Callbacks {
		void loadMoreVideo();
	}

	private Callbacks callbacks;
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private double speed = 0;
	private int totalItemCount = 0;

	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.totalItemCount = totalItemCount;
		if (previousFirstVisibleItem != firstVisibleItem) {
			long currentTime = System.currentTimeMillis();
			long timeToScrollOneItem = currentTime - previousEventTime;
			speed = timeToScrollOneItem > 0 ? (1.0 / timeToScrollOneItem) * 1000 : 0;
			previousFirstVisibleItem = firstVisibleItem;
			previousEventTime = currentTime;
		}
		if (callbacks != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - THRESHOLD)
			callbacks.loadMoreVideo();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Rows passed per second.
	 */
	public double getSpeed() {
		return speed;
	}

	public int gettotalItemCount() {
		return totalItemCount;
	}
}
