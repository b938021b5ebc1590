package com.telmerix.rtvbroadcaster.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telmerix.rtvbroadcaster.R;

/**
 * The bottom bar that switches between the public and the private page.
 */
public class CustomButton extends LinearLayout {
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.custom_button, this, true);
	}
}
