/*
 * Stand-in for SwipeDelMenuLayout's SwipeMenuLayout (com.mcxtzhang.swipemenulib, mcxtzhang): a row
 * whose first child is the content and whose other children are menu buttons hidden at its right
 * edge; swiping left reveals them (released past 30% it opens, else it closes). Only one row is
 * open at a time (mViewCache); in iOS mode, touching elsewhere while one is open just closes it.
 */
package com.mcxtzhang.swipemenulib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeMenuLayout extends ViewGroup {
    private static SwipeMenuLayout mViewCache;
    private static boolean isTouching;

    private final int mScaleTouchSlop;
    private int mRightMenuWidths;
    private boolean isSwipeEnable = true;
    private boolean isIos = true;
    private boolean isLeftSwipe = true;
    private float mDownX;
    private float mLastX;
    private boolean isUserSwiped;
    private boolean iosInterceptFlag;
    private ValueAnimator animator;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In this stub attrs is only passed on to the superclass, whereas the library's
     * SwipeMenuLayout reads its swipeEnable, ios and leftSwipe options from XML attributes here,
     * so in this stub those options can only be set through the setters.
     */
    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaleTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public boolean isSwipeEnable() {
        return isSwipeEnable;
    }

    public SwipeMenuLayout setSwipeEnable(boolean swipeEnable) {
        isSwipeEnable = swipeEnable;
        return this;
    }

    public boolean isIos() {
        return isIos;
    }

    public SwipeMenuLayout setIos(boolean ios) {
        isIos = ios;
        return this;
    }

    public boolean isLeftSwipe() {
        return isLeftSwipe;
    }

    public SwipeMenuLayout setLeftSwipe(boolean leftSwipe) {
        isLeftSwipe = leftSwipe;
        return this;
    }

    public static SwipeMenuLayout getViewCache() {
        return mViewCache;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mRightMenuWidths = 0;
        int height = 0;
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
            if (i == 0) {
                contentWidth = child.getMeasuredWidth();
            } else {
                mRightMenuWidths += child.getMeasuredWidth();
            }
        }
        setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i == 0) {
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                left += child.getMeasuredWidth();
                right = left;
            } else if (isLeftSwipe) {
                child.layout(right, getPaddingTop(), right + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                right += child.getMeasuredWidth();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isSwipeEnable) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    isUserSwiped = false;
                    iosInterceptFlag = false;
                    if (isTouching) {
                        return false;
                    }
                    isTouching = true;
                    mDownX = mLastX = ev.getRawX();
                    if (mViewCache != null && mViewCache != this) {
                        mViewCache.smoothClose();
                        iosInterceptFlag = isIos;
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (iosInterceptFlag) {
                        break;
                    }
                    float gap = mLastX - ev.getRawX();
                    if (Math.abs(gap) > 10 || Math.abs(getScrollX()) > 10) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (Math.abs(ev.getRawX() - mDownX) > mScaleTouchSlop) {
                        isUserSwiped = true;
                    }
                    scrollBy((int) gap, 0);
                    if (getScrollX() < 0) {
                        scrollTo(0, 0);
                    }
                    if (getScrollX() > mRightMenuWidths) {
                        scrollTo(mRightMenuWidths, 0);
                    }
                    mLastX = ev.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!iosInterceptFlag) {
                        // In this stub only the distance swiped decides whether the row opens or
                        // closes on release, whereas the library also tracks the release velocity
                        // with a VelocityTracker, so a fast fling opens or closes the menu
                        // whatever the distance.
                        if (getScrollX() > mRightMenuWidths * 0.3f) {
                            smoothExpand();
                        } else {
                            smoothClose();
                        }
                    }
                    isTouching = false;
                    break;
            }
            if (iosInterceptFlag) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isSwipeEnable) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getRawX() - mDownX) > mScaleTouchSlop) {
                return true;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && (isUserSwiped || getScrollX() > mScaleTouchSlop)) {
                if (ev.getX() < getWidth() - getScrollX()) {
                    if (!isUserSwiped) {
                        smoothClose();
                    }
                    return true;
                }
            }
            if (iosInterceptFlag) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void animateTo(int x) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getScrollX(), x);
        animator.setDuration(300);
        animator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        animator.start();
    }

    public void smoothExpand() {
        mViewCache = this;
        animateTo(mRightMenuWidths);
    }

    public void smoothClose() {
        if (mViewCache == this) {
            mViewCache = null;
        }
        animateTo(0);
    }

    public void quickClose() {
        if (this == mViewCache) {
            if (animator != null) {
                animator.cancel();
            }
            scrollTo(0, 0);
            mViewCache = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this == mViewCache) {
            mViewCache.quickClose();
            mViewCache = null;
        }
        super.onDetachedFromWindow();
    }
}
