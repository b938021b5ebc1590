// Stand-in for ActionBar-PullToRefresh: tells whether a pullable view may start a refresh.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
	boolean isReadyForPull(View view, float x, float y);
}
