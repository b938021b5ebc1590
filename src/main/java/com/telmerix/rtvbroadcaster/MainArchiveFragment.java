/*
 * Shows a pull-to-refresh list of archive videos for one school, category filter and private or
 * public mode, and opens a tapped video in FullPlayerActivity. onCreateView reads the fragment
 * arguments, wires the list, adapter and alert views, then starts VideoListRetriever. That task
 * reads the local database when it has rows for the filter, and otherwise asks tvbAPI, before it
 * fills the shared videos list the adapter shows. Reaching the end of the list calls
 * loadMoreVideo, whose FetchVideoToServerByCategory pages more results from the server using
 * offsets kept in videoOffset and appends them. UpdateFragment, onRefreshStarted and the alert's
 * refresh icon all reload through callVideoListRetriever, and forceRefresh is set back to false
 * only when a load finishes.
 */
package com.telmerix.rtvbroadcaster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.telmerix.rtvbroadcaster.actionBar.TVBActivityFragmentListener;
import com.telmerix.rtvbroadcaster.archive.ArchiveAdaptor;
import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.archive.category.ArchiveCategoryObj;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBDatabase;
import com.telmerix.rtvbroadcaster.common.TVBDatabaseTemp;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.gplusadapter.SpeedScrollListener;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.mediaplayer.FullPlayerActivity;
import com.telmerix.rtvbroadcaster.mediaplayer.Samples;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public class MainArchiveFragment extends Fragment implements OnRefreshListener, TVBActivityFragmentListener, View.OnClickListener, SpeedScrollListener.Callbacks{
	
	private PullToRefreshLayout mPullToRefreshLayout = null;
	private TVBDatabase tvbDatabase;
	private TVBDatabaseTemp tvbDatabaseTemp;
	
	private Context context;
	
	private TVBroadcastAPI tvbAPI;
	ListView videoList;
	/**
	 * Request code for the player started from a list tap; onActivityResult only passes results on
	 * to the superclass.
	 */
	protected static final int PLAY_VIDEO = 0;
	private ArrayList<VideoObj> videos = new ArrayList<VideoObj>();
	/**
	 * Category positions that have a page fetch running; fetchVideo skips a position already
	 * listed, so each position has at most one fetch at a time until onPostExecute removes it.
	 */
	private ArrayList<Integer> progressPosition = new ArrayList<Integer>();
	/**
	 * Next server offset per key, where the key is the category id, or "privateAll"/"publicAll"
	 * plus userId when no category is set.
	 */
	private HashMap<String, Integer> videoOffset = new HashMap<String,Integer>();
		
	final int ACTIVITY_CHOOSE_FILE = 1;
	final int REQUEST_CODE_SETTING = 2;
		
	SharedPreferences prefCredential;
	
	ImageView ic_refresh;
	TextView ic_text;
	RelativeLayout alertView;
	RelativeLayout progressBarContainer;
	
	private ArchiveAdaptor videoListAdapter;
	private boolean isPrivate = false;
	/**
	 * When true, the retriever bypasses the database, rewrites it on success and shows sync
	 * toasts.
	 */
	private boolean forceRefresh = false;
	/**
	 * Records that onStop cut a running load short, so onStart knows to restart it.
	 */
	private boolean isLoadStopped = false;
	private String archiveFilter = TVBConst.noCategoryFilterString;
	private String searchFilter = "";
	private String userId = "";
	
	private AsyncTask<String, Void, ArrayList<VideoObj>> onGetVideoList;
	private MainContainer mainActivity;
	TextView textFilter;
	EditText searchBox;
	RelativeLayout searchBoxContainer;
	SlidingMenu menu;
	
	private Button reloadButton;
	private Handler handler = new Handler();
	private SpeedScrollListener scrollListener;
	/**
	 * Fades the reload button out over three seconds and then hides it through hidReloadButton.
	 */
	private final Runnable showHideReloadButton = new Runnable(){
	    @Override
		public void run() {
	        reloadButton.animate().alpha(0.f)
	            .setDuration(3000)
	            .setListener(new AnimatorListenerAdapter(){
	                @Override
					public void onAnimationEnd(Animator animation) {
	                    hidReloadButton();
	                }
	            });
	  
	    }       
	};
	
	/**
	 * The framework recreates fragments through the no-argument constructor, so state must come
	 * from getArguments rather than constructor parameters.
	 */
	public MainArchiveFragment() {
		
	}
	
	public MainArchiveFragment(MainContainer parent) {
		
	}
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		
	    final View rootView = inflater.inflate(R.layout.fragment_main_archive, container, false);
	    mainActivity = (MainContainer)getActivity();
		context = getActivity().getApplicationContext();
		// Needs an arguments Bundle; without one, getArguments returns null and these reads throw.
		isPrivate = getArguments().getBoolean(TVBConst.ARGUMENT_IS_PRIVATE);
		archiveFilter = getArguments().getString(TVBConst.ARGUMENT_ARCHIVE_FILTER);
		forceRefresh = getArguments().getBoolean(TVBConst.ARGUMENT_FORCE_REFRESH);
		userId = getArguments().getString(TVBConst.ARGUMENT_USER_ID);
		tvbAPI = TVBroadcastAPI.getInstance(getActivity());
		// The school id must be on the shared API instance before any load, because both tasks
		// parse it with Integer.parseInt.
		tvbAPI.setSchoolId(Common.getSchool(getActivity()).getSchoolId());
		tvbDatabase = TVBDatabase.getInstance(context);
		tvbDatabaseTemp = TVBDatabaseTemp.getInstance(context);
		alertView = (RelativeLayout) rootView.findViewById(R.id.activity_main_alertView);
		progressBarContainer = (RelativeLayout) rootView.findViewById(R.id.activity_main_progressBarContainer);
		reloadButton = (Button)rootView.findViewById(R.id.reload_video_button);		
		reloadButton.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);
		
		progressBarContainer.setVisibility(View.GONE);
		
		videoList = (ListView) rootView.findViewById(R.id.gv_video_list);
		scrollListener = new SpeedScrollListener();
		videoList.setOnScrollListener(scrollListener);
		scrollListener.setCallbacks(this);
		// Later code changes videos in place and then calls notifyDataSetChanged instead of giving
		// the adapter a new list.
		videoListAdapter = new ArchiveAdaptor(getActivity(), scrollListener, videos);
		
		videoListAdapter.isLogin(TVBProperties.isLogin(getActivity()) );
		
		videoList.setAdapter(videoListAdapter);		
		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                
			  try {
				  // The item's video URL holds a JSON object string; Common.getPrioritySource
				  // picks the URL to play from it, and malformed JSON ends in the catch, which
				  // reports through the activity.
				  JSONObject jsonArrServer = new JSONObject(videoListAdapter.getItem(position).getVideoUrl());
				  String selectedUrl =	Common.getPrioritySource(jsonArrServer);
				  
				  
				  Samples.Sample sample = new Samples.Sample(videoListAdapter.getItem(position).getTitle(), "", selectedUrl, 0, false, true);
			
				  
				  // The intent carries both the chosen URI and the whole JSON string under
				  // video_url.
				  Intent mpdIntent = new Intent(getActivity(), FullPlayerActivity.class)
					    .setData(Uri.parse(sample.uri))
					    .putExtra("content_id", sample.contentId)
					    .putExtra("video_url", videoListAdapter.getItem(position).getVideoUrl())
					    .putExtra(TVBConst.VIDEO_TITLE, sample.name)
					    .putExtra("content_type", sample.type);
		    
				  startActivityForResult(mpdIntent,PLAY_VIDEO);
			    } catch (JSONException e) {
			    	 ((MainContainer)getActivity()).onError("Couldn't play video, "+ e.getMessage());
					e.printStackTrace();
				}
	        
	    }});
		
		// AlertView
		ic_refresh = (ImageView) rootView.findViewById(R.id.ic_refresh2);
		ic_text = (TextView) rootView.findViewById(R.id.refresh_text2);
		// The refresh icon retries only when Common.isOnConnect returns true; otherwise a tap does
		// nothing.
		ic_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.isOnConnect(getActivity())) {
					callVideoListRetriever();
				}	
			}
		});
		
		try {
			// set Sync (Refresh)
			mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
			ActionBarPullToRefresh.from(getActivity())
		       .allChildrenArePullable()		      
		       .listener(this)
		       .useViewDelegate(ListView.class, new AbsListViewDelegate())
		       .setup(mPullToRefreshLayout);
		} catch (Exception e) {
		}
		
		// A load starts each time the view is created, so a recreated view fetches again.
		callVideoListRetriever();

	    return rootView;  
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("isPrivate", isPrivate);
		savedInstanceState.putString("archiveFilter", archiveFilter);
		savedInstanceState.putString("searchFilter", searchFilter);		
	}
	
	/**
	 * Hides the list, alert and reload button first, so afterwards the only part shown is either
	 * the offline prompt or the progress bar.
	 */
	public void callVideoListRetriever()
	{
		reloadButton.setVisibility(View.GONE);
		videoList.setVisibility(View.GONE);
		alertView.setVisibility(View.GONE);
		if(! Common.isOnConnect(context))
		{
			refreshButton(View.VISIBLE);
		} else {
			refreshButton(View.GONE);			
			progressBarContainer.setVisibility(View.VISIBLE);
			onGetVideoList=null;
			// Argument order matches doInBackground: param[0] is the title filter and param[1] the
			// category.
			onGetVideoList = new VideoListRetriever().execute(searchFilter, archiveFilter);
		}
	}
	
	
	@Override
	public void onRefreshStarted(View view) {
		
		// A pull always goes to the server; onPostExecute clears the flag.
		forceRefresh = true;
		
		callVideoListRetriever();
	}	
	
	@Override
	public void onStop() {  
		// Cancelling the running load here keeps onPostExecute from touching views after the
		// fragment stops. A load cut short this way starts again in onStart.
		isLoadStopped = onGetVideoList != null && onGetVideoList.getStatus() == AsyncTask.Status.RUNNING;
		if(onGetVideoList !=null) onGetVideoList.cancel(true);
	    super.onStop();  
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts only a load that onStop cancelled while it ran, not one that had already
		// finished.
		if(isLoadStopped) callVideoListRetriever();
	}
	
	/**
	 * Loads the first page of videos on a background thread and updates the views on the UI
	 * thread.
	 */
	private class VideoListRetriever extends AsyncTask<String, Void, ArrayList<VideoObj>>{
		/**
		 * Set in doInBackground and read again in onPostExecute to decide whether to store the
		 * result.
		 */
		private int countData = 0;
		private String paramCategory = "";
		@Override
		protected void onPreExecute() {
			if(forceRefresh) Common.showToast(getActivity(), getString(R.string.syn_start), 1000);
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<VideoObj> doInBackground(String... param) {
			ArrayList<VideoObj> result = new ArrayList<VideoObj>();
			
			String paramFilter = param[0]; // Title
			// The "no category" constant becomes an empty category, which the queries take as all
			// categories.
			paramCategory = param[1].equalsIgnoreCase(TVBConst.noCategoryFilterString) ? "" : param[1]; // Category Name
			
			try {
				countData = tvbDatabase.getCountVideo(Integer.parseInt(tvbAPI.getSchoolId()), paramCategory, isPrivate) ;			
				// The server is used when the database count is 0, when forced, or when userId is
				// non-empty; e.g. userId "42" with count 10 still goes to the server, and
				// onPostExecute then skips storing it.
				if(countData==0 || forceRefresh || !"".equals(userId))	
				{
					// Can't query Database : query VideoList from server
						if(isPrivate)
							result = tvbAPI.getPrivateVideo(param[0], paramCategory, userId);
						else 
							result = tvbAPI.getPublicVideo(param[0], paramCategory, userId);
				}
				else
				{
					// Query In Database 
					long updatedTimeInLocalDB = tvbDatabase.getVideoMaxUpdatedTime(Integer.parseInt(tvbAPI.getSchoolId()), isPrivate);
					long updatedTimeInTempDB = tvbDatabaseTemp.getVideoMaxUpdatedTime(Integer.parseInt(tvbAPI.getSchoolId()), isPrivate);
					
					// Get New data from TempDatabase
					if(updatedTimeInTempDB > updatedTimeInLocalDB)
					{
						tvbDatabase.moveDataVideoFromTempToLocal(Integer.parseInt(tvbAPI.getSchoolId()), isPrivate);
					}
					
					result = tvbDatabase.getVideoWithParams(Integer.parseInt(tvbAPI.getSchoolId()), isPrivate, paramFilter, paramCategory);
				}
							
			} catch (Exception e) {
				// Any failure, including a non-numeric school id, gives null, and onPostExecute
				// handles that like an empty result.
				return null;
			}
			
		  return result;
		}
		
		
		@Override
		protected void onPostExecute(ArrayList<VideoObj> result) {
			progressBarContainer.setVisibility(View.GONE);		
			// Re-enables paging, because a fresh first page makes earlier "complete" state stale.
			videoListAdapter.setComplete(false);
						
			try{					

				// An empty result with videos already listed clears them and starts one more
				// fetch. Without a connection it shows the refresh prompt, and otherwise it shows
				// the "no data" view.
				if (result !=null && result.size() !=0) {
					videos.clear();
					videos.addAll(result);
								
					crossfade(videoList, alertView);
								
							// Stores only server results fetched for no particular user, matching
							// the cases where doInBackground skipped the database.
							if((countData == 0 || forceRefresh) && "".equals(userId)) 
								tvbDatabase.insertVideo(result, Integer.parseInt(tvbAPI.getSchoolId()),paramCategory, isPrivate);				
					
					// notify data changed
					videoListAdapter.notifyDataSetChanged();
					// Set Select: ListView
					videoList.setSelection(0);	
					// Toast
					if(forceRefresh) Common.showToast(getActivity(), getString(R.string.sync_complete), 1000);
				} else {
					// No data received
					if(videos !=null && videos.size()>0)
					{
						// Query again
						videos.clear();
						videoListAdapter.notifyDataSetChanged();
						// The retry stops after one round: videos is now empty, so a second empty
						// result falls to the offline or no-data branch.
						callVideoListRetriever();								
					} 
					else if(context != null && ! Common.isOnConnect(context))
					{
						refreshButton(View.VISIBLE);
						videoList.setVisibility(View.GONE);
						alertView.setVisibility(View.GONE);
					} else {
						// Show No data found
						crossfade(alertView, videoList);						
					}
				}
				
				// Stop Async
				cancel(true);
						
			}catch(Exception ex)
			{
				onError( ex.getMessage() );
			}
			
			// Always ends the pull indicator, also after an error, so the layout does not stay in
			// refreshing state.
			mPullToRefreshLayout.setRefreshComplete();						
			forceRefresh = false;		
		}
		
	}
	
	/**
	 * Shows or hides the retry icon and its text together.
	 */
	private void refreshButton(int visible) {
		ic_refresh.setVisibility(visible);
		ic_text.setVisibility(visible);
	}
	@Override
	public void UpdateFragment(String userId, String archiveFilter,	boolean isPrivate, String schoolId,	boolean isForce) {
		// context is set only in onCreateView, so calls made before the view exists are ignored.
		if(context != null)
		{			
			videoListAdapter.isLogin(mainActivity.isPrivateUser());
			videoListAdapter.setComplete(false);
			this.userId = userId;
			this.archiveFilter = archiveFilter;
			this.isPrivate = isPrivate;
			forceRefresh = isForce;
			// Clearing videos first means an empty reload shows the no-data view instead of
			// retrying.
			videos.clear();
			tvbAPI.setSchoolId(schoolId);
			callVideoListRetriever();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onError(String msg)
	{
		((MainContainer)getActivity()).onError(msg);
	}
	
	
	private void crossfade (View showView , View hideView)
	{
		((MainContainer)getActivity()).crossfade(showView, hideView);
	}
	
	/**
	 * Appends a server page, skipping videos whose id containVideo reports as stored; it does not
	 * check for duplicates already in videos.
	 */
	public void addVideoList(ArrayList<VideoObj> moreVideos)
	{
		if(moreVideos ==null || moreVideos.size() <= 0) return;				
		
		for (VideoObj videoObj : moreVideos) {
			if(tvbDatabase.containVideo(videoObj.getId())) continue;
			videos.add(videoObj);
		}
		
		videoListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Also removes any pending fade so it cannot run after the button is hidden.
	 */
	private void hidReloadButton()
	{
		handler.removeCallbacks(showHideReloadButton);
		reloadButton.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.reload_video_button:
				// Jumps to the index given by the scroll listener's total item count, then hides
				// the button.
				videoList.setSelection(scrollListener.gettotalItemCount());
				hidReloadButton();				
				break;
				
		}
		
	}
	
	public void fetchVideo(int position)
	{
		if(! progressPosition.contains(position))
		{
			progressPosition.add(position);
			new FetchVideoToServerByCategory().execute(position);
		}		
		
	}

	@Override
	public void loadMoreVideo() {
		// Pages only while the adapter is not marked complete, and always for the category the
		// activity currently shows.
		if(!videoListAdapter.isComplete())  fetchVideo(mainActivity.getCurrentCategoryPosition());
	}
	
	/**
	 * Fetches the next server page for a category and returns whether it may be appended to the
	 * shown list.
	 */
	private class FetchVideoToServerByCategory extends AsyncTask<Integer,Void,Boolean>{
		private int videoNumber =0;	
		private String categoryId;
		private Integer position;
		private int schoolId;
		ArrayList<VideoObj> videoList;
		
		@Override
		protected Boolean doInBackground(Integer... param) {
	        position = param[0];	        
	        ArchiveCategoryObj categoryObj = mainActivity.getCategory(position);
	        String categoryTitle = categoryObj.getTitle();
	        categoryId = categoryObj.getId();	        	
	        // Any category id containing the "no category" constant becomes empty, so it is paged
	        // as all categories.
	        categoryId =  categoryId.contains(TVBConst.noCategoryFilterString) ? "" : categoryId;
	        	        
	        schoolId = Integer.parseInt(tvbAPI.getSchoolId());
	        String keyOffset = categoryId;
	        // Example: private mode with userId "7" gives key "privateAll7", so each user and mode
	        // pages separately.
	        if(categoryId.length() == 0)
	        {
	        	keyOffset = isPrivate ? "privateAll" : "publicAll";
	        	keyOffset += userId;
	        }
	        
	        // A key seen for the first time starts at offset 0.
	        int offset = 0;
	        if(videoOffset.containsKey(keyOffset))
	        {	        	
	        	offset = videoOffset.get(keyOffset);
	        } else {	        	
	        	videoOffset.put(keyOffset, offset);
	        }
			try {				
				videoList = isPrivate ? tvbAPI.getPrivateVideo("", categoryId, userId, offset)
									: tvbAPI.getPublicVideo("", categoryId, userId, offset);
				
				videoNumber = videoList== null ? 0 : videoList.size();		        
		        // The offset moves on by the count received, e.g. 20 plus a page of 10 gives 30,
		        // and it moves on even when the page is later not shown.
		        offset += videoNumber;
		        videoOffset.put(keyOffset, offset);		
		        
		        // An empty or null page returns false, and onPostExecute then marks the adapter
		        // complete.
		        if(videoNumber == 0) return false;
			} catch (Exception e) {
				return false;
			}
			
			// For an all-category page, it passes only when the current title contains the app
			// name; otherwise the fetched category's title must contain the current title, so a
			// page from a category the user has left is dropped.
			if(categoryId.length() ==0 && mainActivity.getCurrentCategoryTitle().contains( (context.getString(R.string.app_name))))
			{
				return true;
			} else {
				return categoryTitle.contains( mainActivity.getCurrentCategoryTitle());
			}
			
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {  
	        
	 		// videoNumber stays 0 when the request throws before it is set, so a failed request
	 		// also ends paging.
	 		if(videoNumber==0) 
	        {
	 			videoListAdapter.setComplete(true);
	 			videoListAdapter.notifyDataSetChanged();
			} 
			if(result)
			{
				// Only pages still matching the shown category are appended and stored.
				addVideoList(videoList);
				tvbDatabase.insertVideo(videoList, schoolId, categoryId, isPrivate, true);
				videoListAdapter.notifyDataSetChanged();
			} 
					
			// position is an Integer, so this calls remove(Object) and deletes that value; e.g.
			// position 3 removes the entry 3, not the element at index 3.
			progressPosition.remove(position);
	    }  	
	
	}
	
}
