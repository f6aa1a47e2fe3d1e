/*
 * Stand-in for the futuremind fast scroller's view (com.futuremind.recyclerviewfastscroll.FastScroller):
 * a handle beside a RecyclerView that follows its scroll and, when dragged, scrolls it; while
 * dragging, a bubble shows the section title of the position (when the adapter is a
 * SectionTitleProvider). Its handle and bubble views come from the app's view provider
 * (fastscroll.DefaultFastScrollViews by default).
 */
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fastscroll.DefaultFastScrollViews;
import fastscroll.FastScrollViews;

public class FastScroller extends LinearLayout {
    private RecyclerView recyclerView;
    private FastScrollViews viewProvider;
    private View handle;
    private View bubble;
    private TextView bubbleTextView;
    private boolean manuallyChangingPosition;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (handle != null && !manuallyChangingPosition && rv.getChildCount() > 0) {
                int offset = isVertical() ? rv.computeVerticalScrollOffset() : rv.computeHorizontalScrollOffset();
                int extent = isVertical() ? rv.computeVerticalScrollExtent() : rv.computeHorizontalScrollExtent();
                int range = isVertical() ? rv.computeVerticalScrollRange() : rv.computeHorizontalScrollRange();
                float relative = range - extent <= 0 ? 0f : offset / (float) (range - extent);
                setScrollerPosition(relative);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (viewProvider == null) {
                return;
            }
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                viewProvider.onScrollStarted();
            } else {
                viewProvider.onScrollFinished();
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        // Attributes reach only LinearLayout, so the futuremind styling attributes for handle and
        // bubble colours are ignored here.
        super(context, attrs);
        setClipChildren(false);
        setOrientation(VERTICAL);
        setViewProvider(new DefaultFastScrollViews());
    }

    public boolean isVertical() {
        return getOrientation() == VERTICAL;
    }

    public void setViewProvider(FastScrollViews provider) {
        removeAllViews();
        viewProvider = provider;
        provider.setFastScroller(this);
        bubble = provider.createBubbleView(this);
        handle = provider.createHandleView(this);
        bubbleTextView = provider.getBubbleView();
        addView(bubble);
        addView(handle);
        bubble.setVisibility(INVISIBLE);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || handle == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (action == MotionEvent.ACTION_DOWN) {
                viewProvider.onHandleGrabbed();
            }
            manuallyChangingPosition = true;
            float size = isVertical() ? getHeight() - handle.getHeight() : getWidth() - handle.getWidth();
            float pos = isVertical() ? event.getY() - handle.getHeight() / 2f : event.getX() - handle.getWidth() / 2f;
            float relative = size <= 0 ? 0 : Math.max(0f, Math.min(1f, pos / size));
            setScrollerPosition(relative);
            setRecyclerViewPosition(relative);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            manuallyChangingPosition = false;
            viewProvider.onHandleReleased();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setRecyclerViewPosition(float relative) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        int target = Math.max(0, Math.min(count - 1, (int) (relative * count)));
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(target, 0);
        } else {
            recyclerView.scrollToPosition(target);
        }
        if (bubbleTextView != null && adapter instanceof SectionTitleProvider) {
            bubbleTextView.setText(((SectionTitleProvider) adapter).getSectionTitle(target));
        }
    }

    private void setScrollerPosition(float relative) {
        if (isVertical()) {
            float handleY = relative * (getHeight() - handle.getHeight());
            handle.setY(handleY);
            bubble.setY(Math.max(0, handleY + viewProvider.getBubbleOffset()));
        } else {
            float handleX = relative * (getWidth() - handle.getWidth());
            handle.setX(handleX);
            bubble.setX(Math.max(0, handleX + viewProvider.getBubbleOffset()));
        }
    }
}
