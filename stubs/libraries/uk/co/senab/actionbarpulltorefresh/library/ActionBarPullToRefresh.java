// Stand-in for ActionBar-PullToRefresh's set-up: gathers the listener and the view delegates and
// hands them to the layout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ActionBarPullToRefresh {
	/**
	 * The activity is ignored in this stub, unlike the library, which uses it to show its header.
	 */
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener listener;
		private final HashMap<Class<?>, ViewDelegate> delegates = new HashMap<Class<?>, ViewDelegate>();

		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
			delegates.put(viewClass, delegate);
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setUp(listener, delegates);
		}
	}
}
