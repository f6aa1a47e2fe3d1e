/*
 * Wheel picker that reports selection changes by comparing the selected item before and after each
 * draw, and swallows touches while disabled. suppressNextCallback makes the next draw skip its
 * report, exactly once.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weigan.loopview.LoopView;

public class MyLoopView extends LoopView {

    private OnSelectedItemChangedListener selectedItemChangedListener;
    private boolean suppressCallback = false;

    public interface OnSelectedItemChangedListener {
        void onSelectedItemChanged(int prevPosition, int currentPosition);
    }

    public MyLoopView(Context context) {
        super(context);
    }

    public MyLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void suppressNextCallback(){
        suppressCallback = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any change of the selected item made during the base draw is caught by comparing these
        // two samples; equal values report nothing.
        int beforePosition = getSelectedItem();
        super.onDraw(canvas);
        int afterPosition = getSelectedItem();
        if(!suppressCallback) {
            if (selectedItemChangedListener != null
                    && beforePosition != afterPosition)
                selectedItemChangedListener.onSelectedItemChanged(beforePosition,afterPosition);
        }
        else{
            // The flag clears after one draw whether or not the selection changed there, so a
            // change landing in a later draw is still reported.
            suppressCallback = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so a disabled wheel does not scroll and the touch
        // does not reach views underneath.
        if (!isEnabled())
            return true;
        else
            return super.onTouchEvent(event);
    }

    public void setMyOnDrawSelectedItemChangedListener(OnSelectedItemChangedListener listener){
        selectedItemChangedListener = listener;
    }
}
