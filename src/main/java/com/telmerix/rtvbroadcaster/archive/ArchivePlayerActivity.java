/*
 * Portrait player for one archive video described by the launching intent's extras videoUrl,
 * videoTitle and videoDuration. onCreate fixes the orientation, inflates the layout, starts
 * playback and shows a loading dialog. That dialog is dismissed when the video is prepared, when
 * it fails, or when the activity is destroyed. The full-screen button passes the URL, title and
 * current position on to ArchivePlayerActivityFullScreen.
 */
package com.telmerix.rtvbroadcaster.archive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.common.TVBMainStyleLayout;

public class ArchivePlayerActivity extends TVBMainStyleLayout {

    ProgressDialog progressDialog;
    VideoView videoView;
    LinearLayout container;
    /**
     * While false, the full-screen button opens the full-screen player.
     */
    Boolean isFullScreen = false;
    Button btnFullScreen;
    /**
     * Request code for the full-screen player launched with startActivityForResult.
     */
    private static final int REQUEST_FULL_SCREEN = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must come before initComponents, since every findViewById there looks up ids in this
        // layout.
        setContentView(R.layout.archive_video_player);
        initComponents();
        initiateTitle();
    }

    @Override
    protected void onDestroy() {
        // Leaving before the video is prepared must not leak the loading dialog.
        progressDialog.dismiss();
        super.onDestroy();
    }

    private void initiateTitle(){
        headerTitle.setText(R.string.title_play_video);
        btnOption.setBackgroundResource(R.drawable.ic_action_play_over_video);
    }
    private void initComponents(){
        container = (LinearLayout) findViewById(R.id.archive_video_player_container);
        videoView = (VideoView) findViewById(R.id.archive_video_player_videoPlayer);

        btnFullScreen = (Button) findViewById(R.id.archive_video_player_btnFullScreen);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFullScreen) {
                    Intent videoFullScreen = new Intent(ArchivePlayerActivity.this, ArchivePlayerActivityFullScreen.class);
                    // getExtras() is dereferenced directly here and below, so the launching intent
                    // must carry extras or this throws NullPointerException.
                    videoFullScreen.putExtra("videoUrl", getIntent().getExtras().getString("videoUrl"));
                    videoFullScreen.putExtra("videoTitle", getIntent().getExtras().getString("videoTitle"));
                    // Position in milliseconds; the full-screen player treats a value above 0 as
                    // the point to resume from.
                    videoFullScreen.putExtra("currentPosition", videoView.getCurrentPosition());
                    Log.d("VIDEO", String.format("Current Position: %d", videoView.getCurrentPosition()));
                    startActivityForResult(videoFullScreen, REQUEST_FULL_SCREEN);
                }
            }
        });

        videoView.setVideoURI(Uri.parse(getIntent().getExtras().getString("videoUrl")));
        videoView.requestFocus();
        // Playback is requested before the media is prepared; VideoView holds the request and
        // starts once preparation finishes.
        videoView.start();

        progressDialog = ProgressDialog.show(ArchivePlayerActivity.this, "Please wait", "Retrieving video", true);

        // Registered in the same main-thread pass as setVideoURI, ahead of the asynchronous
        // prepare callback.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
            }
        });
        // A video that fails to load never gets prepared; VideoView still shows its error dialog.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                // Returning false leaves the error unhandled, so VideoView goes on to its own
                // error handling.
                return false;
            }
        });

        TextView videoTitle = (TextView) findViewById(R.id.archive_video_player_videoTitle);
        videoTitle.setText(getIntent().getExtras().getString("videoTitle"));

        TextView videoDuration = (TextView) findViewById(R.id.archive_video_player_videoDuration);
        videoDuration.setText(getIntent().getExtras().getString("videoDuration"));
    }
}
