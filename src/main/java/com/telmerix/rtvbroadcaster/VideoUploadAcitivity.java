/*
 * An Android screen where a user picks a local video file, enters a title and chooses a category,
 * then hands the video to the upload manager. onCreate sets up the header and the form,
 * initComponents fills the category spinner and attaches the click handlers, and onActivityResult
 * receives either the chosen file path or an expiry result. The upload button checks the form and
 * builds a VideoInfo before passing it to an UploadManagerActivity instance. Expiry, whether
 * returned by the upload manager screen or reported through onUploadFinish, closes the screen with
 * RESULT_EXPIRED instead of RESULT_OK.
 */
package com.telmerix.rtvbroadcaster;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryAdaptor;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.CustomTitle;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.UploadUpdateListener;
import com.telmerix.rtvbroadcaster.upload.UploadManagerActivity;
import com.telmerix.rtvbroadcaster.upload.VideoInfo;

import java.io.File;
import java.util.ArrayList;

public class VideoUploadAcitivity extends TVBActionBarActivity implements UploadUpdateListener {

	private CustomTitle titleBar;
	private TextView titleHeader;
	private Button btnUploadManager;
	private Button btnBack;
	
	private ArrayList<ArchiveCategoryObj> categories = new ArrayList<ArchiveCategoryObj>();
	private ArchiveCategoryAdaptor archiveCategoryAdaptor;
	private Spinner spCategory; 
	private TextView fileName;
	private EditText videoTitle;
	private Button btnUpload;
	
	/**
	 * Both are read from the selected spinner entry on each upload press and must hold integer
	 * text, because Integer.parseInt is applied to them when VideoInfo is built.
	 */
	private String category_id, is_public;
	
	/**
	 * An empty string means no file is chosen; the upload handler tests for it, and it is reset to
	 * empty after a successful handoff.
	 */
	private String filePath = "";
	private File selectedFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_upload_video);
		
		spCategory = (Spinner)findViewById(R.id.activity_upload_video_categorySpinner);
		fileName = (TextView)findViewById(R.id.activity_upload_video_fileName);
		videoTitle = (EditText)findViewById(R.id.activity_upload_video_videoTitle);
		btnUpload = (Button)findViewById(R.id.activity_upload_video_btnUpload);
		
		//init header
		titleBar = (CustomTitle)findViewById(R.id.activity_video_upload_header);
		titleHeader = (TextView)titleBar.findViewById(R.id.tvb_header_title);
		btnUploadManager = (Button)titleBar.findViewById(R.id.tvb_mainstyle_layout_btnUpload);
		btnBack = (Button)titleBar.findViewById(R.id.tvb_mainstyle_layout_btnBack);
		btnBack.setVisibility(View.VISIBLE);
		titleHeader.setText(getString(R.string.upload));
		
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				VideoUploadAcitivity.this.finish();
			}
		});
		
		//init components
		initComponents();
		
		// The extra defaults to false when absent, so askUpload runs only when the caller sets
		// "Login" to true.
		boolean isLogin = getIntent().getBooleanExtra("Login",false);
		
		if(isLogin){
			askUpload();
		}
	}
	
	@Override
	public void finish() {
		// Every normal close, including the back button, returns the launching intent with
		// RESULT_OK, so the caller's onActivityResult always gets a result.
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		
		super.finish();
	};
	
	
	private void initComponents(){
		archiveCategoryAdaptor = new ArchiveCategoryAdaptor(VideoUploadAcitivity.this, categories);
		spCategory.setAdapter(archiveCategoryAdaptor);
		
		// The adapter is bound to the list before the list is filled, so notifyDataSetChanged is
		// needed for the spinner to show the new entries.
		categories.addAll(TVBProperties.getCategories(getApplicationContext()));
		archiveCategoryAdaptor.notifyDataSetChanged();
		
		// skip the leading section header entry when present
		if (archiveCategoryAdaptor.getCount() > 0
				&& archiveCategoryAdaptor.getItem(0).getId().equals(TVBConst.unableFilterString)) {
			// Moves the default selection to index 1 so the first entry, whose id equals
			// TVBConst.unableFilterString, is not preselected.
			spCategory.setSelection(1);
		}
		
		fileName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent fileBrowser = new Intent(getApplicationContext(), FilePickerActivity.class);
				startActivityForResult(fileBrowser, REQUEST_CODE_BROWSE);
			}
		});
		
		btnUpload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String message = "";
				// Checks run in order (file, title, mp4 extension, size), and the first one that
				// fails sets the message shown to the user.
				if(filePath.equalsIgnoreCase("")){
					message = "Select file to upload";
				}else{
					String strTitle = videoTitle.getText().toString().trim();
					if(strTitle.equalsIgnoreCase("")){
						message = "Insert video title";
					}else{
						// The id and the type come from the same spinner position, so category and
						// visibility always match one entry.
						category_id = archiveCategoryAdaptor.getItem(spCategory.getSelectedItemPosition()).getId();
						is_public = archiveCategoryAdaptor.getItem(spCategory.getSelectedItemPosition()).getType();
						
						// The title check uses the trimmed text, but VideoInfo receives the raw
						// text, so leading and trailing spaces are kept.
						VideoInfo vi = new VideoInfo(videoTitle.getText().toString(), filePath, null, 0, Integer.parseInt(category_id), Integer.parseInt(is_public), getApplicationContext());
						if(!vi.getFileExt().contains("mp4")){
							message = "Can't upload video. Video must be in mp4 format.";
						}else if(vi.getFileSize()>Integer.MAX_VALUE){
							message = "Can't upload video. Video size must be smaller than 2GB.";
						}
						else{
							UploadManagerActivity uploadManager = new UploadManagerActivity(VideoUploadAcitivity.this);
							uploadManager.addListVideo(vi);
							
							
							onChangeButtonLabel(uploadNumber);
							message = getString(R.string.upload_message);
							videoTitle.setText("");
							fileName.setText("");
							filePath = "";
						}
						
					}
				}
				// Success is recognised by the message containing the upload_message string; any
				// other message, including validation errors, goes to onError.
				if(message.contains(getString(R.string.upload_message))){//success
					dialogBox(message);
				}else															//error
					onError(message);
				
				
			}});
		
		btnUploadManager.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent iFileManager = new Intent(VideoUploadAcitivity.this, UploadManagerActivity.class);
				startActivityForResult(iFileManager, REQUEST_CODE_UPLOAD_MANAGER);
				
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Because this is an else-if, an expired upload manager result never reaches the file-path
		// branch below.
		if(requestCode == REQUEST_CODE_UPLOAD_MANAGER && resultCode == RESULT_EXPIRED){
			doExpired();
		}else
		if(requestCode == REQUEST_CODE_BROWSE && data != null && data.hasExtra("file_path")) {
			selectedFile = new File(data.getStringExtra("file_path"));
			// The full absolute path is kept for the upload, while only the file's name is
			// displayed.
			filePath = selectedFile.getAbsolutePath();
			
			fileName.setText(selectedFile.getName());
			fileName.setVisibility(View.VISIBLE);
        }
		
		
	}
	
	@Override
	protected boolean isShowUploadManager() {
		return true;
	}

	@Override
	public void onProgressUpdate(VideoInfo video, int percentage) {
		
	}

	@Override
	public void onUpdateBgColor(VideoInfo video) {
		
	}

	@Override
	public void onDeleteItem(VideoInfo video) {
		
	}

	@Override
	public void onUploadFinish(final boolean isExpired) {
		// doExpired calls finish, so it is posted to the UI thread whichever thread reports the
		// finish.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(isExpired){
					doExpired();
				}
			}});
	}

	/**
	 * Calls super.finish() directly so this class's finish() override is bypassed and the
	 * RESULT_EXPIRED result is not replaced by RESULT_OK.
	 */
	private void doExpired(){
		Intent intent = getIntent();
		setResult(RESULT_EXPIRED, intent);
		super.finish();
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		
	}

	@Override
	protected int getMenu() {
		return R.menu.menu_upload;
	}

	@Override
	protected boolean isActionBarShow() {
		return true;
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.title_upload);
	}
	
	@Override
	protected boolean isEnableSearch() {
		
		return false;
	}

	@Override
	protected boolean isNoParentActivity() {
		return false;
	}
	private void askUpload(){
		// Delegates to onAskUploadResume, which is inherited from the base class.
		onAskUploadResume();
		
	}
	@Override
	protected UploadUpdateListener getUploadListener() {
		// Gives the base class this activity as its UploadUpdateListener; of the callbacks above,
		// only onUploadFinish does anything.
		return this;
	}
}
