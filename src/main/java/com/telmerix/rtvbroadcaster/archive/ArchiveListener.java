/*
 * Opens a tapped archive video in whichever app handles its URL: the click position indexes the
 * list given at construction, and that video's URL becomes the data of an ACTION_VIEW intent
 * started from the stored activity.
 */
package com.telmerix.rtvbroadcaster.archive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ArchiveListener implements AdapterView.OnItemClickListener {

    private Activity activity;
    private ArrayList<VideoObj> videos;

    public ArchiveListener(Activity act, ArrayList<VideoObj> videos) {
        this.activity = act;
        this.videos = videos;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        VideoObj video = videos.get(position);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(video.getVideoUrl()));
        activity.startActivity(i);
    }
}
