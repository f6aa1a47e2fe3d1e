/*
 * Plays the video whose Uri is the intent data, titled by the "videoTitle" extra, in a
 * UniversalVideoView driven by a UniversalMediaController. The playback position lives in
 * seekPosition. onPause records it while playing, onSaveInstanceState writes it to the bundle,
 * onRestoreInstanceState reads it back, and startPlayback seeks to it. Fullscreen state reported
 * by the view decides whether Back leaves fullscreen or closes the activity.
 */
package com.jalvifen.zenvafen3.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.gyf.immersionbar.ImmersionBar;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;
import com.jalvifen.zenvafen3.R;

public class VideoPlayerActivity extends BaseActivity implements UniversalVideoView.VideoViewCallback {

    private UniversalVideoView videoView;
    private UniversalMediaController mediaController;

    private FrameLayout container;

    /**
     * Kept in step by onScaleChange and read by onBackPressed.
     */
    private boolean fullscreen;

    // Last playback position is stored here
    private int seekPosition;
    private String videoTitle;
    private Uri videoUri;

    @Override
    protected void loadViewAndDataAfterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video_player);

        getImmersionBar()
                .fitsSystemWindows(false)
                .transparentStatusBar().statusBarDarkFont(false).navigationBarDarkIcon(false)
                .flymeOSStatusBarFontColorInt(Color.WHITE)
                .init();

        // The root view is used only to post the start of playback.
        container = (FrameLayout) getContentRootView();

        Intent intent = getIntent();
        videoUri = intent.getData();
        videoTitle = intent.getStringExtra("videoTitle");

        videoView = findViewById(R.id.videoView);
        mediaController = findViewById(R.id.media_controller);
        mediaController.setOnLoadingView(R.layout.layout_video_loading);
        mediaController.setEnabled(true);

        videoView.setFitXY(false);
        videoView.setAutoRotation(true);
        videoView.setMediaController(mediaController);
        videoView.setVideoViewCallback(this);

        // The title is set only on a fresh start, not when recreated from saved state.
        if (null == savedInstanceState) {
            mediaController.setTitle(videoTitle);
        }
        startPlayback();
    }

    @Override
    public void onBackPressed() {
        if (this.fullscreen) {
            videoView.setFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the ImmersionBar setup after rotation or another configuration change.
        ImmersionBar.with(this).init();
    }

    @Override
    public void onScaleChange(boolean isFullscreen) {
        this.fullscreen = isFullscreen;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("VideoPlayerActivity", "onPause ");
        if (videoView != null && videoView.isPlaying()) {
            // Recorded only while playing, so pausing an already paused video keeps the earlier
            // value.
            seekPosition = videoView.getCurrentPosition();
            Log.d("VideoPlayerActivity", "onPause mSeekPosition=" + seekPosition);
            videoView.pause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Get the position is saved
        seekPosition = savedInstanceState.getInt("SEEK_POSITION_KEY");
        // A missing key yields 0, which startPlayback treats as starting from the beginning.
        Log.d("VideoPlayerActivity", "onRestoreInstanceState Position=" + seekPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        int currentPosition = videoView.getCurrentPosition();
        Log.d("VideoPlayerActivity", "onSaveInstanceState Position=" + currentPosition);
        // Falls back to seekPosition when the view reports 0, e.g. current 0 with seekPosition
        // 42000 saves 42000.
        bundle.putInt("SEEK_POSITION_KEY", currentPosition > 0 ? currentPosition : seekPosition);
    }

    private void startPlayback() {
        // post runs the block on a later pass of the main thread's queue, so seekPosition is read
        // then, not when startPlayback is called.
        container.post(new Runnable() {
            @Override
            public void run() {
                videoView.setVideoURI(videoUri);
                videoView.requestFocus();
                // 0 means no saved position, so playback begins at the start.
                if (seekPosition > 0) {
                    videoView.seekTo(seekPosition);
                }
                videoView.start();
            }
        });
    }

    @Override
    public void onStart(MediaPlayer mp) {
        Log.d("VideoPlayerActivity", "onStart UniversalVideoView callback");
    }

    @Override
    public void onPause(MediaPlayer mp) {
        Log.d("VideoPlayerActivity", "onPause UniversalVideoView callback");
    }

    @Override
    public void onBufferingEnd(MediaPlayer mp) {
        Log.d("VideoPlayerActivity", "onBufferingEnd UniversalVideoView callback");
    }

    @Override
    public void onBufferingStart(MediaPlayer mp) {
        Log.d("VideoPlayerActivity", "onBufferingStart UniversalVideoView callback");
    }
}
