/*
 * Stand-in for UniversalVideoView's UniversalMediaController (com.universalvideoview): the overlay
 * controls of a UniversalVideoView — title, play/pause, seek bar with times, full-screen toggle and
 * a loading view while buffering; shown on tap and hidden after a few seconds.
 */
package com.universalvideoview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class UniversalMediaController extends FrameLayout {
    private static final int SHOW_TIMEOUT = 3000;

    private UniversalVideoView player;
    private final TextView titleView;
    private final Button playButton;
    private final Button scaleButton;
    private final SeekBar seekBar;
    private final TextView timeView;
    private final LinearLayout controls;
    private View loadingView;
    private boolean showing;
    private boolean dragging;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideTask = this::hide;
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing && player != null && player.isPlaying()) {
                handler.postDelayed(this, 500);
            }
        }
    };

    public UniversalMediaController(Context context) {
        this(context, null);
    }

    public UniversalMediaController(Context context, AttributeSet attrs) {
        // The controls are built in code from plain widgets, with text symbols on the buttons,
        // whereas the library's controller inflates its own layout.
        super(context, attrs);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0x80000000);
        playButton = new Button(context);
        playButton.setOnClickListener(v -> togglePlay());
        controls.addView(playButton);
        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo((int) ((long) player.getDuration() * progress / 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                handler.removeCallbacks(hideTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                show();
            }
        });
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        controls.addView(timeView);
        scaleButton = new Button(context);
        scaleButton.setText("\u2922");
        scaleButton.setOnClickListener(v -> {
            if (player != null) {
                player.setFullscreen(!player.isFullscreen());
            }
        });
        controls.addView(scaleButton);
        addView(controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        hide();
    }

    void setMediaPlayer(UniversalVideoView player) {
        this.player = player;
        updatePausePlay();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** The layout shown while the video loads or buffers. */
    public void setOnLoadingView(int layoutRes) {
        if (loadingView != null) {
            removeView(loadingView);
        }
        loadingView = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        scaleButton.setEnabled(enabled);
    }

    void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(VISIBLE);
        }
    }

    void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
    }

    public void show() {
        showing = true;
        titleView.setVisibility(VISIBLE);
        controls.setVisibility(VISIBLE);
        updatePausePlay();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        handler.removeCallbacks(hideTask);
        if (!dragging) {
            handler.postDelayed(hideTask, SHOW_TIMEOUT);
        }
    }

    public void hide() {
        showing = false;
        titleView.setVisibility(GONE);
        controls.setVisibility(GONE);
        handler.removeCallbacks(progressTask);
    }

    void updatePausePlay() {
        playButton.setText(player != null && player.isPlaying() ? "\u2016" : "\u25B6");
    }

    private void togglePlay() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        show();
    }

    private void updateProgress() {
        if (player == null || dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            seekBar.setProgress((int) (1000L * position / duration));
        }
        timeView.setText(format(position) + "/" + format(duration));
    }

    private static String format(int ms) {
        int total = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (showing) {
                hide();
            } else {
                show();
            }
        }
        return true;
    }
}
