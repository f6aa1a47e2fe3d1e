/*
 * Stand-in for XhsEmoticonsKeyboard's AutoHeightLayout (sj.keyboard.widget): a RelativeLayout that
 * watches its window for the soft keyboard opening and closing (OnSoftPop / OnSoftClose) and
 * reports a new keyboard height to subclasses, which size their function panel to it.
 */
package sj.keyboard.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import sj.keyboard.utils.EmoticonsKeyboardUtils;

/**
 * On each layout the keyboard height is the root view's height minus the visible frame's bottom,
 * and counts as open above a fifth of the root: root 2000 px and bottom 1200 give 800, so
 * OnSoftPop(800) saves and reports it if new.
 */
public abstract class AutoHeightLayout extends RelativeLayout {
    protected Context mContext;
    protected int mSoftKeyboardHeight;
    private boolean mIsSoftKeyboardPop;
    private int mNowHeight = -1;
    private final Rect visible = new Rect();
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkKeyboard;

    public AutoHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSoftKeyboardHeight = EmoticonsKeyboardUtils.getDefKeyboardHeight(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    private void checkKeyboard() {
        getWindowVisibleDisplayFrame(visible);
        int screenHeight = getRootView().getHeight();
        if (screenHeight <= 0) {
            return;
        }
        int keyboard = screenHeight - visible.bottom;
        if (keyboard == mNowHeight) {
            return;
        }
        mNowHeight = keyboard;
        boolean pop = keyboard > screenHeight / 5;
        if (pop) {
            mIsSoftKeyboardPop = true;
            OnSoftPop(keyboard);
        } else if (mIsSoftKeyboardPop) {
            mIsSoftKeyboardPop = false;
            OnSoftClose();
        }
    }

    public boolean isSoftKeyboardPop() {
        return mIsSoftKeyboardPop;
    }

    public void OnSoftPop(int height) {
        if (mSoftKeyboardHeight != height) {
            mSoftKeyboardHeight = height;
            EmoticonsKeyboardUtils.setDefKeyboardHeight(mContext, height);
            onSoftKeyboardHeightChanged(height);
        }
    }

    public void OnSoftClose() {
    }

    public abstract void onSoftKeyboardHeightChanged(int height);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onSoftKeyboardHeightChanged(mSoftKeyboardHeight);
    }
}
