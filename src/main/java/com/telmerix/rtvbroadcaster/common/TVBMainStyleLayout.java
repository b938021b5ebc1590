/*
 * A base Activity that installs a custom title bar and looks up the shared header and navigation
 * views into protected fields for subclasses. Press feedback on the events and upload buttons
 * works by swapping each button's background drawable on touch down and touch up.
 */
package com.telmerix.rtvbroadcaster.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.R;

public class TVBMainStyleLayout extends Activity {
	
	protected Button btnOption, btnArchive, btnEvents, btnUpload, btnSetting;
	protected TextView headerTitle, stackedTitleFirstLine, stackedTitleSecondLine;
	protected RelativeLayout stackedTitleContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		
		// requestWindowFeature must run before any content is added, so subclasses have to call
		// super.onCreate before their own setContentView.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// setFeatureInt inflates the title into the window's decor, which must be installed first.
		getWindow().getDecorView();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.tvb_header);
		
		// Initialize tvb_header and buttons.
		btnOption = (Button) findViewById(R.id.tvb_mainstyle_layout_btnOption);
		// With no content set yet, these lookups can only find views in the tvb_header title
		// layout; a missing id gives null and this call would throw.
		btnOption.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The options button has no action here.
			}
		});
		
		btnArchive = (Button) findViewById(R.id.tvb_mainstyle_layout_btnArchive);		
		btnEvents = (Button) findViewById(R.id.tvb_mainstyle_layout_btnEvents);		
		btnUpload = (Button) findViewById(R.id.tvb_mainstyle_layout_btnUpload);
		btnSetting = (Button) findViewById(R.id.tvb_mainstyle_layout_btnSetting);
		
		headerTitle = (TextView) findViewById(R.id.tvb_header_title);
		stackedTitleContainer = (RelativeLayout) findViewById(R.id.tvb_mainstyle_layout_stackedTitleContainer);
		stackedTitleFirstLine = (TextView) findViewById(R.id.tvb_mainstyle_layout_stackedTitleFirstLine);
		stackedTitleSecondLine = (TextView) findViewById(R.id.tvb_mainstyle_layout_stackedTitleSecondLine);
		
		// Returns false without changing anything, so touches pass on to normal click handling.
		btnArchive.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		btnEvents.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN and UP are handled, so a cancelled touch leaves the dark background in
				// place; returning false keeps click listeners working.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btnEvents.setBackgroundResource(R.drawable.ic_action_event_dark);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					btnEvents.setBackgroundResource(R.drawable.ic_action_event);
				}	
				return false;
			}
		});
			
		// Same press feedback as the events button, using the upload icons.
		btnUpload.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btnUpload.setBackgroundResource(R.drawable.ic_action_upload_dark);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					btnUpload.setBackgroundResource(R.drawable.ic_action_upload);
				}
				return false;
			}
		});
	
	}
}
