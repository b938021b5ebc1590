/*
 * Searches archived videos for a query and shows the hits in one list, split into public and
 * private sections. onCreateView reads the query and the private-user flag from the arguments and
 * sets up the shared API client from stored properties. For a non-empty query it then starts a
 * VideoListRetriever for the first ten results of both kinds. Pages build up in videosPublic and
 * videosPrivate, and each retriever rebuilds the whole displayed list from them, adding section
 * headers and "Load More" rows. Clicking a "Load More" row fetches the next page of one kind,
 * while clicking a real video opens it in FullPlayerActivity.
 */
package com.telmerix.rtvbroadcaster;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.archive.ArchiveSearchAdapter;
import com.telmerix.rtvbroadcaster.archive.VideoObj;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.TVBConst;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;
import com.telmerix.rtvbroadcaster.mediaplayer.FullPlayerActivity;
import com.telmerix.rtvbroadcaster.mediaplayer.Samples;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchVideoFragment extends Fragment implements AdapterView.OnItemClickListener {
    private MainContainer activity;
    private TVBroadcastAPI tvbAPI;
    ListView videoList;
    TextView textInfo;
    ImageView searchImage;
    private ProgressDialog progressDialog;
    private String queryText;
    private ArchiveSearchAdapter videoListAdapter;
    private boolean isPrivateUser;

    /**
     * Tags passed as the fourth task parameter; they pick which kinds of video a retriever
     * fetches.
     */
    private String ALL_VIDEO = "allVideo";
    private String PUBLIC_VIDEO = "publicVideo";
    private String PRIVATE_VIDEO = "privateVideo";
    /**
     * Page size for "Load More" requests; the first search asks for ten instead.
     */
    private String LIMIT_NUMBER = "5";

    /**
     * Rows shown by the adapter; they are replaced wholesale after every successful retrieval.
     */
    private ArrayList<VideoObj> videos = new ArrayList<VideoObj>();
    private ArrayList<VideoObj> videosPublic = new ArrayList<VideoObj>();
    private ArrayList<VideoObj> videosPrivate = new ArrayList<VideoObj>();

    /**
     * Cleared once a request for that kind returns null or fewer rows than asked for, which drops
     * that kind's "Load More" row.
     */
    private boolean publicLoadMore = true;
    private boolean privateLoadMore = true;
    private boolean isExpired = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        queryText = getArguments().getString(TVBConst.ARGUMENT_ARCHIVE_FILTER);
        isPrivateUser = getArguments().getBoolean(TVBConst.ARGUMENT_IS_PRIVATE);
        activity = (MainContainer) getActivity();
        tvbAPI = TVBroadcastAPI.getInstance(getActivity());
        // Token, expiry and school are set on the shared API instance before any request, so the
        // retriever's calls use the currently stored credentials.
        tvbAPI.setExpiredTime(TVBProperties.getExpiredTime(getActivity()));
        tvbAPI.setRefreshToken(TVBProperties.getPrefrenceCredential(TVBConst.REFRESH_TOKEN));
        tvbAPI.setSchoolId(TVBProperties.getUserDetail(getActivity(), TVBConst.SCHOOL_ID));

        videoList = (ListView) rootView.findViewById(R.id.activity_search_video_lvVideo);
        videoListAdapter = new ArchiveSearchAdapter(getActivity(), videos);
        videoList.setAdapter(videoListAdapter);
        videoList.setOnItemClickListener(this);

        textInfo = (TextView) rootView.findViewById(R.id.activity_search_video_textInfo);
        textInfo.setVisibility(View.GONE);

        searchImage = (ImageView) rootView.findViewById(R.id.activity_search_searchImage);
        searchImage.setVisibility(View.VISIBLE);

        // Resets paging state so the search starts from offset zero with both kinds still
        // loadable.
        initiateVideoList();

        // An empty query starts no search, leaving the search image shown and the list empty.
        if (queryText.length() > 0) {
            progressDialog = Common.showProgressDialog(getActivity(), getString(R.string.searching));
            new VideoListRetriever().execute(queryText, "0", "10", ALL_VIDEO);
        }

        return rootView;
    }

    private void showAndHideElement(int videoView, int infoText, int searchImage) {
        videoList.setVisibility(videoView);
        textInfo.setVisibility(infoText);
        this.searchImage.setVisibility(searchImage);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            VideoObj video = videoListAdapter.getItem(position);
            // A row with no video URL is a placeholder: getIsPrivate of 1 pages private results, 0
            // pages public ones, and any other value does nothing.
            if (video.getVideoUrl() == "") {
                if (video.getIsPrivate() == 1) {
                    // The offset is the count already loaded, so with ten private videos held the
                    // request asks for offset 10, limit 5.
                    int number = videosPrivate.size();
                    progressDialog = Common.showProgressDialog(getActivity(), getString(R.string.searching));
                    new VideoListRetriever().execute(queryText, String.valueOf(number), LIMIT_NUMBER, PRIVATE_VIDEO);

                } else if (video.getIsPrivate() == 0) {
                    int number = videosPublic.size();
                    progressDialog = Common.showProgressDialog(getActivity(), getString(R.string.searching));
                    new VideoListRetriever().execute(queryText, String.valueOf(number), LIMIT_NUMBER, PUBLIC_VIDEO);
                }

            } else {
                // The video URL holds JSON describing sources; getPrioritySource picks the one to
                // play, and a parse failure is reported through the activity.
                JSONObject jsonArrServer = new JSONObject(videoListAdapter.getItem(position).getVideoUrl());
                String selectedUrl = Common.getPrioritySource(jsonArrServer);
                Samples.Sample sample = new Samples.Sample(video.getTitle(), "", selectedUrl, 0, false, true);
                Intent mpdIntent = new Intent(getActivity(), FullPlayerActivity.class)
                        .setData(Uri.parse(sample.uri))
                        .putExtra("content_id", sample.contentId)
                        .putExtra("video_url", videoListAdapter.getItem(position).getVideoUrl())
                        .putExtra(TVBConst.VIDEO_TITLE, sample.name)
                        .putExtra("content_type", sample.type);

                startActivity(mpdIntent);
                //Transtion for fragment
                getActivity().overridePendingTransition(R.anim.grow_from_right, R.anim.abc_fade_out);
            }
        } catch (JSONException e) {
            activity.onError(new Exception("Couldn't play video, " + e.getMessage()));
        }
    }

    /**
     * Fetches one page for each requested kind on a worker thread and returns the full list to
     * display, or null on any exception.
     */
    private class VideoListRetriever extends AsyncTask<String, Void, ArrayList<VideoObj>> {

        /**
         * One result list per task instance, so each execute needs a new VideoListRetriever.
         */
        ArrayList<VideoObj> result = new ArrayList<VideoObj>();

        @Override
        protected ArrayList<VideoObj> doInBackground(String... params) {
            ArrayList<VideoObj> tempVideo;
            try{
                // params[0] is the query, params[1] the offset, params[2] the limit and params[3]
                // the kind tag.
                int limit = Integer.parseInt(params[2]);

                if ((params[3].equals(ALL_VIDEO)) || (params[3].equals(PUBLIC_VIDEO))) {
                    tempVideo = Common.onGetVideo(tvbAPI, false, params[0], "", "", params[1], params[2]);
                    if (tempVideo != null) {
                        videosPublic.addAll(tempVideo);
                        // Example: with limit 5, three returned rows mean no further pages, so the
                        // public "Load More" row is dropped.
                        if (tempVideo.size() < limit) {
                            publicLoadMore = false;
                        }
                    } else {
                        publicLoadMore = false;
                    }
                }

                // The result is built from every page held so far, not only the new one, so
                // onPostExecute can replace the list outright.
                if (videosPublic.size() > 0) {
                    result.add(new VideoObj("Public", "", "", "", "", "", -1));
                    result.addAll(videosPublic);
                    if (publicLoadMore) {
                        result.add(new VideoObj("Load More", "", "", "", "", "", 0));
                    }
                }


                // The private section is built only for private users, after a credential check
                // whose outcome is kept in isExpired.
                if (isPrivateUser) {
                    isExpired = !checkCredential();

                    if ((params[3].equals(ALL_VIDEO)) || (params[3].equals(PRIVATE_VIDEO))) {
                        tempVideo = Common.onGetVideo(tvbAPI, true, params[0], "", "", params[1], params[2]);
                        if (tempVideo != null) {
                            videosPrivate.addAll(tempVideo);
                            if (tempVideo.size() < limit) {
                                privateLoadMore = false;
                            }
                        } else {
                            privateLoadMore = false;
                        }
                    }

                    if (videosPrivate.size() > 0) {
                        result.add(new VideoObj("Private", "", "", "", "", "", -1));
                        result.addAll(videosPrivate);
                        if (privateLoadMore) {
                            result.add(new VideoObj("Load More", "", "", "", "", "", 1));
                        }
                    }
                }

            }catch (Exception e){
                activity.onError(e);
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoObj> result) {
            try {
                // A null result (failure) and an empty one both show the info text; the message
                // depends on whether the device is connected.
                if (result != null && result.size() != 0) {
                    videos.clear();
                    videos.addAll(result);
                    showAndHideElement(View.VISIBLE, View.GONE, View.GONE);
                    videoListAdapter.notifyDataSetChanged();
                } else {
                    showAndHideElement(View.GONE, View.VISIBLE, View.GONE);
                    if (Common.isOnConnect(getActivity())) {
                        textInfo.setText(getString(R.string.no_results));
                    } else {
                        textInfo.setText(getString(R.string.no_connection));
                    }
                }
            } catch (Exception e) {
                activity.onError(e);
                textInfo.setText("Searching is error");
            }
            // Dismissed after both branches and after the catch; every path that starts a
            // retriever creates this dialog first.
            progressDialog.dismiss();
        }
    }

    /**
     * Clears only the paging lists and flags; the displayed rows in videos stay as they are.
     */
    private void initiateVideoList() {
        publicLoadMore = true;
        privateLoadMore = true;
        videosPrivate.clear();
        videosPublic.clear();
    }

    private boolean checkCredential() {
        return activity.onCheckCredential();
    }

    /**
     * Empties the rows backing the adapter and hides the info text.
     */
    public void clearVideo() {
        videos.clear();
        textInfo.setVisibility(View.GONE);
    }

}
