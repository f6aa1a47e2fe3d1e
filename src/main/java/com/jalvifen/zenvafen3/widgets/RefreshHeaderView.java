/*
 * Pull-to-refresh header that inflates a layout with an arrow and a loading indicator, flips the
 * arrow when the pull crosses the threshold, and swaps the arrow for the indicator when the
 * failure callback fires. The refresh widget drives it through the listener callbacks: reset
 * restores the arrow and complete hides the indicator. The indicator appears only after
 * enableLoading has been called.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.ajguan.library.State;
import com.jalvifen.zenvafen3.R;

import callback.SlideVerifyListener;

public class RefreshHeaderView extends FrameLayout implements SlideVerifyListener {

    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;
    private View arrowView;
    private View loadingView;
    private boolean loadingEnabled;

    public RefreshHeaderView(Context context) {
        this(context , null);
    }
    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        rotateUpAnimation = AnimationUtils.loadAnimation(context, R.anim.refresh_arrow_rotate_up);
        rotateDownAnimation = AnimationUtils.loadAnimation(context, R.anim.refresh_arrow_rotate_down);

        FrameLayout.inflate(context, R.layout.layout_refresh_header, this);
        // Both views are looked up after inflation; if the layout lacks either id, later calls on
        // it throw a NullPointerException.
        arrowView = findViewById(R.id.iv_arrow);
        loadingView = findViewById(R.id.loadingPB);
    }

    @Override
    public void onVerifyProgress(float progress, float lastProgress, float slideThreshold, boolean drag, State state) {
        // Crossing back below the threshold: e.g. threshold 1.0, last 1.1, now 0.9 rotates the
        // arrow down, but only while the user is dragging in the PULL state.
        if (progress < slideThreshold && lastProgress >= slideThreshold) {
            Log.i("", ">>>>up");
            if (drag && state == State.PULL) {
                // Clearing first stops a running rotation before the new one starts.
                arrowView.clearAnimation();
                arrowView.startAnimation(rotateDownAnimation);
            }
        } else if (progress > slideThreshold && lastProgress <= slideThreshold) {
            Log.i("", ">>>>down");
            if (drag && state == State.PULL) {
                arrowView.clearAnimation();
                arrowView.startAnimation(rotateUpAnimation);
            }
        }
    }

    @Override
    public void onVerifySuccess() {

    }

    @Override
    public void onVerifyFailure() {
        // The arrow is hidden and its rotation cleared whether or not the indicator is enabled.
        arrowView.setVisibility(View.INVISIBLE);
        arrowView.clearAnimation();
        if(loadingEnabled) {
            SystemClock.elapsedRealtime();
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reset() {
        arrowView.setVisibility(View.VISIBLE);
        arrowView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void complete() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Returns this for chaining; nothing turns loading off again.
     */
    public RefreshHeaderView enableLoading(){
        loadingEnabled = true;
        return this;
    }
}
