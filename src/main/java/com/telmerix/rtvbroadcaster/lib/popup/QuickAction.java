/*
 * A popup holding a single white text on a red background, built once in the constructor; setText
 * changes the message and show drops the popup below an anchor view.
 */
package com.telmerix.rtvbroadcaster.lib.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup with one text, shown under the view it belongs to; a tap outside closes it.
 */
public class QuickAction {
	private final PopupWindow window;
	private final TextView text;

	public QuickAction(Context context) {
		text = new TextView(context);
		text.setPadding(16, 12, 16, 12);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.parseColor("#e84e40"));
		// The popup is not focusable, so the screen beneath it keeps focus and input.
		window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable, even a transparent one, is what lets setOutsideTouchable dismiss
		// the popup on a tap outside it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void setText(String message) {
		text.setText(message);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
