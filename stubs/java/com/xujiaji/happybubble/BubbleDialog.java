/*
 * Stand-in for HappyBubble's BubbleDialog (com.xujiaji.happybubble, xujiaji): a dialog that shows a
 * BubbleLayout holding a content view next to the clicked view, on the side given by setPosition,
 * with the bubble's pointer aimed at that view.
 */
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Builder-style dialog that shows its content view inside a BubbleLayout, with the bubble's
 * pointer on the side facing the clicked view. The setters return this, cast to the caller's
 * subclass, so calls can be chained, and they are meant to be called before show. show makes the
 * window transparent and wrap-content, and closes the dialog on a tap outside the bubble's shape.
 * After layout it moves the window beside the clicked view, clamps x and y to at least 0 and aims
 * the pointer at the view's centre. For example, with TOP, a view at x 100 and 40 wide, and a
 * bubble 200 wide, the window x is 100 + 20 - 100 = 20.
 */
public class BubbleDialog extends Dialog {

    public enum Position {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private BubbleLayout mBubbleLayout;
    private View mAddView;
    private View mClickedView;
    private boolean mCalBar;
    private Position mPosition = Position.TOP;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBubbleLayout = new BubbleLayout(context);
    }

    @SuppressWarnings("unchecked")
    public <T extends BubbleDialog> T addContentView(View view) {
        mAddView = view;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BubbleDialog> T setClickedView(View view) {
        mClickedView = view;
        return (T) this;
    }

    /** Whether the status bar height is taken off the clicked view's position. */
    @SuppressWarnings("unchecked")
    public <T extends BubbleDialog> T calBar(boolean cal) {
        mCalBar = cal;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BubbleDialog> T setTransParentBackground() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BubbleDialog> T setBubbleLayout(BubbleLayout bubbleLayout) {
        mBubbleLayout = bubbleLayout;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BubbleDialog> T setPosition(Position position) {
        mPosition = position;
        return (T) this;
    }

    @Override
    public void show() {
        if (mAddView != null && mAddView.getParent() == null) {
            mBubbleLayout.addView(mAddView);
        }
        switch (mPosition) {
            case TOP: mBubbleLayout.setLook(BubbleLayout.Look.BOTTOM); break;
            case BOTTOM: mBubbleLayout.setLook(BubbleLayout.Look.TOP); break;
            case LEFT: mBubbleLayout.setLook(BubbleLayout.Look.RIGHT); break;
            case RIGHT: mBubbleLayout.setLook(BubbleLayout.Look.LEFT); break;
        }
        if (mBubbleLayout.getParent() == null) {
            setContentView(mBubbleLayout);
        }
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mBubbleLayout.setOnClickEdgeListener(this::dismiss);
        super.show();
        if (mClickedView != null && window != null) {
            mBubbleLayout.post(this::placeNextToClickedView);
        }
    }

    private void placeNextToClickedView() {
        Window window = getWindow();
        if (window == null || mClickedView == null) {
            return;
        }
        int[] loc = new int[2];
        mClickedView.getLocationOnScreen(loc);
        if (mCalBar) {
            Rect frame = new Rect();
            mClickedView.getWindowVisibleDisplayFrame(frame);
            loc[1] -= frame.top;
        }
        int bw = mBubbleLayout.getWidth();
        int bh = mBubbleLayout.getHeight();
        int cw = mClickedView.getWidth();
        int ch = mClickedView.getHeight();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        switch (mPosition) {
            case TOP:
                params.x = loc[0] + cw / 2 - bw / 2;
                params.y = loc[1] - bh;
                break;
            case BOTTOM:
                params.x = loc[0] + cw / 2 - bw / 2;
                params.y = loc[1] + ch;
                break;
            case LEFT:
                params.x = loc[0] - bw;
                params.y = loc[1] + ch / 2 - bh / 2;
                break;
            case RIGHT:
                params.x = loc[0] + cw;
                params.y = loc[1] + ch / 2 - bh / 2;
                break;
        }
        params.x = Math.max(0, params.x);
        params.y = Math.max(0, params.y);
        boolean horizontal = mPosition == Position.TOP || mPosition == Position.BOTTOM;
        int look = horizontal ? loc[0] + cw / 2 - params.x - mBubbleLayout.getLookWidth() / 2
                : loc[1] + ch / 2 - params.y - mBubbleLayout.getLookWidth() / 2;
        mBubbleLayout.setLookPosition(look);
        mBubbleLayout.invalidate();
        window.setAttributes(params);
    }
}
