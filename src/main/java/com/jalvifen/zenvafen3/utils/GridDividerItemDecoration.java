package com.jalvifen.zenvafen3.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    protected int itemSpacing = 0;
    private Paint dividerPaint;

    private void drawDividers(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Draw under the child view.
            final int underTop = child.getBottom() + params.bottomMargin;
            final int underLeft = child.getLeft();
            final int underRight = child.getRight();
            final int underBottom = underTop + itemSpacing;
            if (dividerPaint != null)
                c.drawRect(underLeft, underTop, underRight, underBottom, dividerPaint);
            // Draw side child view.
            final int sideLeft = child.getRight() + params.rightMargin;
            final int sideRight = sideLeft + itemSpacing;
            final int sideTop = child.getTop();
            final int sideBottom = child.getBottom() + itemSpacing;
            if (dividerPaint != null)
                c.drawRect(sideLeft, sideTop, sideRight, sideBottom, dividerPaint);
        }
    }

    /**
     * Determines if an item in the RecyclerView is being displayed in the last column of the grid.
     *
     * @param parent     RecyclerView
     * @param pos        Current position
     * @param spanCount  Columns
     * @param childCount Number of items
     * @return If the item is displayed in last column, True; otherwise, false
     */
    private boolean isLastColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Position + 1
            if ((pos + 1) % spanCount == 0)
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0) // Determine by position + 1
                    return true;
            } else {
                // Starting position of the last column.
                childCount = childCount - childCount % spanCount;
                // Determines by position, if the position is equal to or larger than starting position of the last column.
                if (pos >= childCount)
                    return true;
            }
        }
        return false;
    }

    /**
     * Determines if an item in the RecyclerView is being displayed in the last row of the grid.
     *
     * @param parent     RecyclerView
     * @param pos        Current position
     * @param spanCount  Columns
     * @param childCount Number of items
     * @return If the item is displayed in last row, True; otherwise, false
     */
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Number of rows, counting a partly filled last row.
            int rowCount = childCount % spanCount != 0 ? childCount / spanCount + 1 : childCount / spanCount;
            return rowCount == pos / spanCount + 1;

        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount) // Determines by position, if the position is equal to or larger than starting position of the last row.
                    return true;
            } else {
                if ((pos + 1) % spanCount == 0) // Determine by position + 1
                    return true;
            }
        }
        return false;
    }

    protected int getSpanCount2(RecyclerView parent) {
        // Determine the number of matrix columns
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    /**
     * @param itemSpacing itemSpacing
     * @param color       color for draw divider, for example, Color.RED.
     */
    public GridDividerItemDecoration(int itemSpacing, @ColorInt int color) {
        this.itemSpacing = itemSpacing;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(color);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Item position
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        int pos = params.getViewLayoutPosition();
        // Number of columns and total number of items
        int spanCount = getSpanCount2(parent);
        int childCount = parent.getAdapter().getItemCount();
        // Determines if the item displayed in last column or last row
        boolean isLastRow = isLastRow(parent, pos, spanCount, childCount);
        boolean isLastColumn = isLastColumn(parent, pos, spanCount, childCount);
        // Calculate the size of column spacing, to ensure equal size.
        int columnIndex = pos % spanCount;
        
        int itemSize=(itemSpacing*(spanCount-1)/spanCount);
        int left = (itemSpacing - itemSize) * columnIndex;

        int rect_right_padding = 0;
        if (isLastColumn){
            rect_right_padding =0;
        }else {
            rect_right_padding =itemSize - left;
        }
        
        int rect_bottom_padding = isLastRow? 0 : itemSpacing ; // if item in last row, ignore the item bottom padding.
        outRect.set(left, 0, rect_right_padding, rect_bottom_padding); // Define rect padding of specific parameter position.
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        drawDividers(c, parent);
    }

}
