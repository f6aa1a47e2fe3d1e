/*
 * Stand-in for BannerViewPager's DrawableIndicator (com.zhpan.bannerview.indicator): a row of one
 * drawable per page, the current page's drawn with the "checked" drawable.
 */
package com.zhpan.bannerview.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

public class DrawableIndicator extends View {
    private Drawable normal;
    private Drawable checked;
    private int gap;
    private int pageSize;
    private int current;

    public DrawableIndicator(Context context) {
        super(context);
    }

    public DrawableIndicator setIndicatorDrawable(int normalRes, int checkedRes) {
        normal = ContextCompat.getDrawable(getContext(), normalRes);
        checked = ContextCompat.getDrawable(getContext(), checkedRes);
        requestLayout();
        return this;
    }

    public DrawableIndicator setIndicatorGap(int gap) {
        this.gap = gap;
        requestLayout();
        return this;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        setVisibility(pageSize > 1 ? VISIBLE : GONE);
        requestLayout();
    }

    public void onPageSelected(int position) {
        current = position;
        invalidate();
    }

    private int itemWidth() {
        int w = 0;
        if (normal != null) {
            w = Math.max(w, normal.getIntrinsicWidth());
        }
        if (checked != null) {
            w = Math.max(w, checked.getIntrinsicWidth());
        }
        return Math.max(w, 1);
    }

    private int itemHeight() {
        int h = 0;
        if (normal != null) {
            h = Math.max(h, normal.getIntrinsicHeight());
        }
        if (checked != null) {
            h = Math.max(h, checked.getIntrinsicHeight());
        }
        return Math.max(h, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = pageSize * itemWidth() + Math.max(0, pageSize - 1) * gap;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(itemHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = itemWidth();
        int h = itemHeight();
        for (int i = 0; i < pageSize; i++) {
            Drawable d = i == current ? checked : normal;
            if (d == null) {
                continue;
            }
            int left = i * (w + gap);
            d.setBounds(left, 0, left + w, h);
            d.draw(canvas);
        }
    }
}
