/*
 * Seek bar that ignores every touch until setSeekable(true), so by default its progress moves only
 * when set in code.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MySeekBar extends AppCompatSeekBar {

    private boolean seekable = false;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves the event unhandled, so it passes on and the thumb does not move.
        if (!seekable)
            return false;

        return super.onTouchEvent(event);
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }
}
