// Stand-in for ActionBar-PullToRefresh's layout: a downward pull, begun on a child that is at its
// top, starts a refresh that lasts until setRefreshComplete. No header is drawn.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {
	private OnRefreshListener listener;
	private Map<Class<?>, ViewDelegate> delegates = new HashMap<Class<?>, ViewDelegate>();
	private boolean refreshing = false;
	private View pulled;
	private float downY;
	private final float pullDistance;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Refresh starts once the pull passes a fixed 48 dp (96 px at density 2) in this stub,
		// unlike the library, whose default distance is half the layout's height.
		pullDistance = 48 * context.getResources().getDisplayMetrics().density;
	}

	void setUp(OnRefreshListener listener, Map<Class<?>, ViewDelegate> delegates) {
		this.listener = listener;
		this.delegates = delegates;
	}

	public void setRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulled = readyChild(event.getX(), event.getY());
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pulled != null && !refreshing
				&& event.getY() - downY > pullDistance) {
			refreshing = true;
			if (listener != null)
				listener.onRefreshStarted(pulled);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return refreshing;
	}

	/**
	 * The visible child under the touch whose delegate allows a pull.
	 */
	private View readyChild(float x, float y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() != VISIBLE || x < child.getLeft() || x > child.getRight() || y < child.getTop() || y > child.getBottom())
				continue;
			for (Map.Entry<Class<?>, ViewDelegate> entry : delegates.entrySet()) {
				if (entry.getKey().isInstance(child) && entry.getValue().isReadyForPull(child, x, y))
					return child;
			}
		}
		return null;
	}
}
