// Stand-in for the SwipeListView library: a ListView whose rows open to their back view when
// swiped sideways and close when swiped back. Open, close, dismiss and taps on a row reach the
// listener; the animations are left out.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.HashSet;

public class SwipeListView extends ListView {
	public static final int SWIPE_MODE_DEFAULT = -1;
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;
	public static final int SWIPE_ACTION_REVEAL = 0;

	private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
	private final HashSet<Integer> opened = new HashSet<Integer>();
	private final int touchSlop;
	private int swipeMode = SWIPE_MODE_BOTH;
	private float downX, downY;
	private int downPosition = INVALID_POSITION;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/**
	 * The offset is ignored in this stub, whereas in SwipeListView it sets how much of an opened
	 * row's front view stays in sight; the same holds for setOffsetRight.
	 */
	public void setOffsetLeft(float offsetLeft) {
	}

	public void setOffsetRight(float offsetRight) {
	}

	/**
	 * The time is ignored because rows here open and close at once without animating.
	 */
	public void setAnimationTime(long animationTime) {
	}

	/**
	 * The flag is ignored in this stub, whereas in SwipeListView it lets a long press open a row.
	 */
	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	public void openAnimate(int position) {
		if (opened.add(position)) {
			listener.onStartOpen(position, SWIPE_ACTION_REVEAL, false);
			listener.onOpened(position, false);
		}
	}

	public void closeAnimate(int position) {
		if (opened.remove(position)) {
			listener.onStartClose(position, false);
			listener.onClosed(position, false);
		}
	}

	public void dismiss(int position) {
		opened.remove(position);
		listener.onDismiss(new int[] { position });
		listener.onListChanged();
	}

	private int swipeModeOf(int position) {
		int mode = listener.onChangeSwipeMode(position);
		return mode == SWIPE_MODE_DEFAULT ? swipeMode : mode;
	}

	/**
	 * A sideways move past the touch slop opens the row (or closes an open one); a tap goes to the
	 * row's front or back view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			int position = downPosition;
			downPosition = INVALID_POSITION;
			if (position == INVALID_POSITION)
				break;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				int mode = swipeModeOf(position);
				boolean allowed = mode == SWIPE_MODE_BOTH || (mode == SWIPE_MODE_RIGHT && dx > 0) || (mode == SWIPE_MODE_LEFT && dx < 0);
				if (allowed) {
					listener.onMove(position, dx);
					if (opened.contains(position))
						closeAnimate(position);
					else
						openAnimate(position);
				}
				return true;
			}
			if (Math.abs(dy) <= touchSlop) {
				if (opened.contains(position))
					listener.onClickBackView(position);
				else
					listener.onClickFrontView(position);
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
