// Stand-in for ActionBar-PullToRefresh: a list may be pulled when it shows its top.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewDelegate implements ViewDelegate {
	@Override
	public boolean isReadyForPull(View view, float x, float y) {
		AbsListView list = (AbsListView) view;
		return list.getCount() == 0 || (list.getFirstVisiblePosition() == 0
				&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop()));
	}
}
