/*
 * Activity base class whose dialog hook does nothing unless a subclass overrides it.
 */
package com.telmerix.rtvbroadcaster.common;

import android.app.Activity;

public class CustomizeActivity extends Activity {
	protected void showDialogMessage(String title, String yes, String neutral, String no){}
}
