/*
 * Stand-in for EasyRefreshLayout (com.ajguan.library, anzaizai): a layout around one scrolling
 * child (a RecyclerView) that refreshes by pulling down and loads more when the list is scrolled
 * to its end (or advanceCount items before it); listeners are EasyEvents. The content follows the
 * finger and the header view above it is told the pull through the app's header interface
 * callback.SlideVerifyListener (the library's refresh-header contract under the app's name):
 * onVerifyProgress while pulling, onVerifySuccess once past the threshold, onVerifyFailure when
 * refreshing starts, complete when it ends, reset when the header is back.
 */
package com.ajguan.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import callback.SlideVerifyListener;

public class EasyRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefreshing();
    }

    public interface LoadMoreEvent {
        void onLoadMore();
    }

    public interface EasyEvent extends OnRefreshListener, LoadMoreEvent {
    }

    private final List<EasyEvent> events = new ArrayList<>();
    private View refreshHeaderView;
    private View contentView;
    private State state = State.RESET;
    private boolean enablePullToRefresh = true;
    private LoadModel loadMoreModel = LoadModel.COMMON_MODEL;
    private int advanceCount;
    private boolean isLoading;
    private boolean isRefreshing;
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;
    private int offset;
    private int refreshTrigger;
    private ValueAnimator animator;

    public EasyRefreshLayout(Context context) {
        this(context, null);
    }

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshTrigger = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void addEasyEvent(EasyEvent event) {
        if (event != null && !events.contains(event)) {
            events.add(event);
        }
    }

    public void setRefreshHeadView(View headerView) {
        if (refreshHeaderView != null) {
            removeView(refreshHeaderView);
        }
        refreshHeaderView = headerView;
        if (headerView != null) {
            addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public boolean isEnablePullToRefresh() {
        return enablePullToRefresh;
    }

    public void setEnablePullToRefresh(boolean enable) {
        enablePullToRefresh = enable;
    }

    public void setLoadMoreModel(LoadModel model) {
        setLoadMoreModel(model, 0);
    }

    public void setLoadMoreModel(LoadModel model, int advanceCount) {
        this.loadMoreModel = model;
        this.advanceCount = advanceCount;
    }

    public boolean isEnableLoadMore() {
        return loadMoreModel != LoadModel.NONE;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /** Starts a refresh as if the user had pulled. */
    public void autoRefresh() {
        startRefresh();
    }

    public void refreshComplete() {
        isRefreshing = false;
        setState(State.COMPLETE);
        header(h -> h.complete());
        animateOffsetTo(0, () -> {
            setState(State.RESET);
            header(h -> h.reset());
        });
    }

    /**
     * Only clears the loading flag, since this stub has no load-more footer; the library's
     * loadMoreComplete also tells its load-more view that loading has finished.
     */
    public void loadMoreComplete() {
        isLoading = false;
    }

    /**
     * Like loadMoreComplete, this only clears the flag; the library also switches its load-more
     * view to its failed state.
     */
    public void loadMoreFail() {
        isLoading = false;
    }

    private interface HeaderCall {
        void call(SlideVerifyListener header);
    }

    private void header(HeaderCall call) {
        if (refreshHeaderView instanceof SlideVerifyListener) {
            call.call((SlideVerifyListener) refreshHeaderView);
        }
    }

    private void setState(State state) {
        this.state = state;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child != refreshHeaderView && contentView == null) {
            contentView = child;
            if (child instanceof RecyclerView) {
                ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        checkLoadMore(recyclerView);
                    }
                });
            }
        }
    }

    private void checkLoadMore(RecyclerView recyclerView) {
        if (loadMoreModel == LoadModel.NONE || isLoading || isRefreshing) {
            return;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (!(lm instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        int before = loadMoreModel == LoadModel.ADVANCE_MODEL ? advanceCount : 0;
        if (last >= adapter.getItemCount() - 1 - before) {
            isLoading = true;
            for (EasyEvent e : new ArrayList<>(events)) {
                e.onLoadMore();
            }
        }
    }

    private void startRefresh() {
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        setState(State.REFRESHING);
        header(h -> h.onVerifyFailure());
        animateOffsetTo(refreshTrigger, null);
        for (EasyEvent e : new ArrayList<>(events)) {
            e.onRefreshing();
        }
    }

    private void animateOffsetTo(int target, Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (end != null) {
                    end.run();
                }
            }
        });
        animator.start();
    }

    private void setOffset(int newOffset) {
        offset = Math.max(0, newOffset);
        requestLayout();
    }

    private boolean canChildScrollUp() {
        return contentView != null && contentView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enablePullToRefresh || isRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                    setState(State.PULL);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enablePullToRefresh || isRefreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int old = offset;
                setOffset(offset + (int) ((ev.getY() - lastY) / 2));
                lastY = ev.getY();
                setState(State.PULL);
                final int now = offset;
                header(h -> h.onVerifyProgress(now, old, refreshTrigger, true, state));
                if (old < refreshTrigger && now >= refreshTrigger) {
                    header(h -> h.onVerifySuccess());
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (offset >= refreshTrigger) {
                    startRefresh();
                } else {
                    animateOffsetTo(0, () -> {
                        setState(State.RESET);
                        header(h -> h.reset());
                    });
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerH = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (contentView != null) {
            contentView.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY));
        }
        if (refreshHeaderView != null) {
            refreshHeaderView.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            refreshTrigger = Math.max(refreshTrigger, refreshHeaderView.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (contentView != null) {
            contentView.layout(left, top + offset, left + contentView.getMeasuredWidth(), top + offset + contentView.getMeasuredHeight());
        }
        if (refreshHeaderView != null) {
            int hh = refreshHeaderView.getMeasuredHeight();
            refreshHeaderView.layout(left, top + offset - hh, left + refreshHeaderView.getMeasuredWidth(), top + offset);
        }
    }
}
