/*
 * Holds the name TextView of a school row so getView can reuse it without a lookup.
 */
package com.telmerix.rtvbroadcaster.schools;

import android.widget.TextView;

public class SchoolListViewItem
{
	public TextView	schoolDisplayName;
}
