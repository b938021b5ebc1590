/*
 * Holds the name and value TextViews of one settings row so getView can reuse them.
 */
package com.telmerix.rtvbroadcaster.settings;

import android.widget.TextView;

public class SettingListViewItem
{
	public TextView	item;
	public TextView	value;
}
