package com.telmerix.rtvbroadcaster.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telmerix.rtvbroadcaster.R;

/**
 * The screen header (tvb_header): title, back, upload and the other header buttons.
 */
public class CustomTitle extends LinearLayout {
	public CustomTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.tvb_header, this, true);
	}
}
