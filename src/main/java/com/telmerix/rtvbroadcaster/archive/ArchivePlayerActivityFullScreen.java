/*
 * Landscape full-screen player that resumes a video from a position kept in the
 * TVBConst.PLAY_VIDEO preferences under the video URL. Every write clears that file first, so it
 * holds at most one position. The position is saved on pause, on errors and on info events that
 * arrive while the video is not playing, and it is cleared on back and on completion. onResume
 * loads it into offset and sets isPause, and onPrepared then either holds the video at offset
 * behind the play button or seeks and starts.
 */
package com.telmerix.rtvbroadcaster.archive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.common.Common;
import com.telmerix.rtvbroadcaster.common.LogFile;
import com.telmerix.rtvbroadcaster.common.TVBConst;

public class ArchivePlayerActivityFullScreen extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        View.OnTouchListener, View.OnClickListener, MediaPlayer.OnErrorListener {

    TextView percentage, videoTitle;
    VideoView videoView;
    LinearLayout descContainer;
    ProgressBar progressBar;
    MediaController mc;
    private String videoUrl;
    Button btnBack, btnPlay, btnReplay;
    private MediaPlayer mediaPlayer;
    private boolean isPause = false;
    /**
     * Milliseconds to seek to when the player next becomes prepared; onPrepared consumes it and
     * resets it to 0.
     */
    private int offset;

    Handler handler = new Handler();
    private final Runnable showHideTitle = new Runnable() {
        public void run() {
            descContainer.setVisibility(View.GONE);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isPause = false;
        // Start Crashlytics Plugin
        Crashlytics.start(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.archive_video_player_fullscreen);

        // A position handed on by the portrait player becomes this URL's saved position, which
        // onResume seeks to.
        int currentPosition = getIntent().getIntExtra("currentPosition", 0);
        // Skipped on recreation, so a position that onPause saved later is not overwritten by the
        // older launch position. clear() leaves only this URL's key.
        if (savedInstanceState == null && currentPosition > 0)
            getSharedPreferences(TVBConst.PLAY_VIDEO, MODE_PRIVATE).edit().clear()
                    .putInt(getIntent().getExtras().getString("videoUrl"), currentPosition).commit();

        // Init the process bar
        progressBar = (ProgressBar) findViewById(R.id.video_player_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        percentage = (TextView) findViewById(R.id.archive_video_player_fullscreen_percentage);

        videoView = (VideoView) findViewById(R.id.archive_video_player_fullscreen_videoView);

        descContainer = (LinearLayout) findViewById(R.id.archive_video_player_fullscreen_descriptionContainer);

        // Make description view is hidden by default
        descContainer.setVisibility(View.GONE);

        videoView.setOnCompletionListener(this);
        videoView.setOnTouchListener(this);

        // Init buttons
        btnBack = (Button) findViewById(R.id.button_back_video_player);
        btnPlay = (Button) findViewById(R.id.button_video_player_play);
        btnReplay = (Button) findViewById(R.id.button_video_player_replay);

        btnBack.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnReplay.setOnClickListener(this);

        PlayVideo();
    }

    /**
     * Reads the URL from the extras, builds a new MediaController and registers the prepare, info
     * and error listeners. Called from onCreate and again by replay, which reloads the media from
     * scratch.
     */
    private void PlayVideo() {
        try {

            this.videoUrl = getIntent().getExtras().getString("videoUrl");
            this.videoView.setVideoURI(Uri.parse(videoUrl));

            Crashlytics.log(Log.DEBUG, "VIDEOPLAYER", videoUrl);

            this.videoTitle = (TextView) findViewById(R.id.archive_video_player_fullscreen_videoTitle);
            this.videoTitle.setText(getIntent().getExtras().getString("videoTitle"));
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            // While the controller is showing, key events reach it rather than the activity, so
            // back is routed to onBackPressed here; the event is still passed on afterwards.
            mc = new MediaController(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                        ArchivePlayerActivityFullScreen.this.onBackPressed();
                    return super.dispatchKeyEvent(event);
                }
            };
            mc.setAnchorView(videoView);
            videoView.setMediaController(mc);
            videoView.requestFocus();
            videoView.postInvalidateDelayed(10000L);

            videoView.setOnPreparedListener(this);
            videoView.setOnInfoListener(this);
            videoView.setOnErrorListener(this);
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            showMessage("Video Play Error: " + e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (this.mediaPlayer == null)
            this.mediaPlayer = mediaPlayer;

        // Example: onResume loaded 42000 ms and set isPause, so the video is sought to 42000, held
        // paused, and the play button is shown. With offset 0, as on a first start, the else
        // branch starts from 0 even though isPause is set.
        if (offset > 0 && isPause) {
            videoView.seekTo(offset);
            videoView.pause();
            progressBar.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
        } else {
            videoView.seekTo(offset);
            videoView.start();
        }
        offset = 0;
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(showHideTitle);
        // stopPlayback comes first: once the player is released VideoView reports position 0, so
        // the saveMilisecond in the following onPause writes nothing and the file cleared next
        // stays empty.
        videoView.stopPlayback();
        clearOffset();
        finish();
    }

    private void clearOffset() {
        SharedPreferences pv = getSharedPreferences(TVBConst.PLAY_VIDEO, MODE_PRIVATE);
        SharedPreferences.Editor editor = pv.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The starting progress-bar visibility follows the playing state; when the video is not
        // playing, the play button is shown and the position is saved.
        int show;
        if (videoView.isPlaying()) {
            show = View.VISIBLE;

            btnPlay.setVisibility(View.GONE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);

            saveMilisecond();
            show = View.GONE;
        }

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                showMessage("Connection is time out");
                videoView.pause();
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                showMessage("Can't connect to server.");
                videoView.pause();
                break;
            // Buffering start and end override the playing-state choice: start shows the bar and
            // end hides it.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                show = View.VISIBLE;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                show = View.GONE;
                break;
            // Pauses and restarts playback 3 seconds later, returning before the progress bar is
            // touched.
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                videoView.pause();
                // Resume playback after a short pause
                handler.postDelayed(new Runnable() {
                    public void run() {
                        videoView.start();
                    }
                }, 3000L);
                return false;
            default:
                return false;
        }

        progressBar.setVisibility(show);
        return false;
    }

    /**
     * Stores the current position under this URL after clearing the file. A position of 0 writes
     * nothing, so an earlier saved value survives, for example when this is called before playback
     * has moved.
     */
    public void saveMilisecond() {
        int position = videoView.getCurrentPosition();

        String videoUrl = getIntent().getExtras().getString("videoUrl");

        if (position != 0) {
            // Save play time
            SharedPreferences pv = getSharedPreferences(TVBConst.PLAY_VIDEO, MODE_PRIVATE);
            SharedPreferences.Editor editor = pv.edit();
            editor.clear();
            editor.putInt(videoUrl, position);
            editor.commit();
        }
    }

    @Override
    protected void onPause() {
        saveMilisecond();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.offset = getMilisecond(getIntent().getExtras().getString("videoUrl"));
        videoView.seekTo(offset);
        this.isPause = true;

        // With a saved position short of the end, the screen waits for a tap on play; a position
        // equal to the duration leaves the buttons unchanged.
        if (offset > 0 && offset != videoView.getDuration()) {
            btnPlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public int getMilisecond(String videoUrl) {
        SharedPreferences pv = getSharedPreferences(TVBConst.PLAY_VIDEO, MODE_PRIVATE);
        return pv.getInt(videoUrl, 0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // While paused, the play button replaces the spinner; while playing, the spinner stays up
        // until percent reaches 100, so 60 shows it.
        if (!videoView.isPlaying()) {
            btnPlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            btnPlay.setVisibility(View.GONE);
            if (percent != 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void showMessage(String message) {
        Common.showToast(this, message);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets VideoView handle the touch as well, which toggles the controller.
        // So if the controller is showing it is about to hide and the description hides with it;
        // otherwise the description appears and hides itself 3 seconds later.
        if (mc.isShowing()) {
            descContainer.setVisibility(View.GONE);
            handler.removeCallbacks(showHideTitle);
        } else {
            descContainer.setVisibility(View.VISIBLE);
            handler.postDelayed(showHideTitle, 3000);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        btnReplay.setVisibility(View.VISIBLE);
        // Clearing makes the next play tap find offset 0 and turn into a full replay.
        clearOffset();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back_video_player:
                onBackPressed();
                break;
            case R.id.button_video_player_replay:
                // Clicks are ignored while Common.isOnConnect returns false.
                if (!Common.isOnConnect(getApplicationContext()))
                    return;
                isPause = false;
                // Replay resumes from any saved position, which is 0 after completion; isPause
                // false lets onPrepared start playing rather than hold.
                offset = getMilisecond(getIntent().getExtras().getString("videoUrl"));
                btnReplay.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                PlayVideo();
                break;
            case R.id.button_video_player_play:
                if (!Common.isOnConnect(getApplicationContext()))
                    return;

                offset = getMilisecond(getIntent().getExtras().getString("videoUrl"));

                // Nothing saved means there is no point to resume from, so the press becomes a
                // replay that reloads the media.
                if (offset == 0) {
                    btnReplay.performClick();
                } else {
                    btnPlay.setVisibility(View.GONE);
                    btnReplay.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    mc.hide();

                    isPause = false;

                    videoView.seekTo(offset);
                    videoView.start();
                }
                break;
            default:
                break;
        }
    }

    public boolean onError(MediaPlayer player, int what, int extra) {
        String message = "Video error.";

        saveMilisecond();
        Log.e("VIDEOPLAYER", String.valueOf(what));

        // Start log crashlytics
        Crashlytics.log(Log.ERROR, "VIDEOPLAYER", String.valueOf(what));

        LogFile.e("Video error " + what + ", " + extra);

        Common.isOnConnect(getApplicationContext());
        showMessage(message);
        videoView.pause();

        progressBar.setVisibility(View.GONE);
        btnReplay.setVisibility(View.GONE);
        btnPlay.setVisibility(View.VISIBLE);

        // true marks the error as handled, so VideoView shows no error dialog of its own; the play
        // button is left visible for a retry from the saved position.
        return true;
    }
}
