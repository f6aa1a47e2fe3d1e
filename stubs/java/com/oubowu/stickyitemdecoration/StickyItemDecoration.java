/*
 * Stand-in for StickyItemDecoration (com.oubowu.stickyitemdecoration, oubowu): keeps the header
 * (the items of one view type) of the section at the top of a list pinned in a
 * StickyHeadContainer, pushed up as the next header arrives.
 */
package com.oubowu.stickyitemdecoration;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyItemDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeadContainer mStickyHeadContainer;
    private final int mStickyHeadType;
    private OnStickyChangeListener mOnStickyChangeListener;

    public StickyItemDecoration(StickyHeadContainer stickyHeadContainer, int stickyHeadType) {
        mStickyHeadContainer = stickyHeadContainer;
        mStickyHeadType = stickyHeadType;
    }

    public void setOnStickyChangeListener(OnStickyChangeListener listener) {
        mOnStickyChangeListener = listener;
    }

    private boolean isStickHeadType(RecyclerView.Adapter<?> adapter, int position) {
        return position >= 0 && position < adapter.getItemCount() && adapter.getItemViewType(position) == mStickyHeadType;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // This stub draws a sticky header only for LinearLayoutManager and its GridLayoutManager
        // subclass; StaggeredGridLayoutManager gets none, unlike the library, which also finds the
        // first visible position for staggered grids.
        if (adapter == null || adapter.getItemCount() == 0 || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int first = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        int headPosition = -1;
        for (int i = first; i >= 0; i--) {
            if (isStickHeadType(adapter, i)) {
                headPosition = i;
                break;
            }
        }
        if (headPosition < 0) {
            if (mOnStickyChangeListener != null) {
                mOnStickyChangeListener.onInVisible();
            }
            return;
        }
        mStickyHeadContainer.onDataChange(headPosition);
        int offset = 0;
        int headHeight = mStickyHeadContainer.getChildCount() > 0 ? mStickyHeadContainer.getChildAt(0).getHeight() : mStickyHeadContainer.getHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            if (pos > first && isStickHeadType(adapter, pos)) {
                int top = child.getTop();
                if (top < headHeight) {
                    offset = top - headHeight;
                }
                break;
            }
        }
        if (mOnStickyChangeListener != null) {
            mOnStickyChangeListener.onScrollable(offset);
        }
    }
}
