/*
 * Stand-in for BannerViewPager (com.zhpan.bannerview, zhpan): a paging banner of the adapter's
 * pages that can loop and play itself every interval, with an indicator view at its bottom.
 */
package com.zhpan.bannerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zhpan.bannerview.indicator.DrawableIndicator;

import java.util.List;

public class BannerViewPager extends RelativeLayout {
    private static final int LOOP_PAGES = 500;

    private final ViewPager viewPager;
    private final FrameLayout indicatorContainer;
    private BaseBannerAdapter adapter;
    private DrawableIndicator indicator;
    private boolean canLoop;
    private boolean autoPlay;
    private int interval = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Auto-play keeps running while the user drags a page, since this stub handles no touch
     * events; the library's BannerViewPager stops the loop on touch and restarts it on release.
     */
    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (autoPlay && realCount() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                handler.postDelayed(this, interval);
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicatorContainer = new FrameLayout(context);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
        addView(indicatorContainer, lp);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indicator != null && realCount() > 0) {
                    indicator.onPageSelected(position % realCount());
                }
            }
        });
    }

    public BannerViewPager setIndicatorView(DrawableIndicator indicatorView) {
        indicatorContainer.removeAllViews();
        indicator = indicatorView;
        indicatorContainer.addView(indicatorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return this;
    }

    public BannerViewPager setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        return this;
    }

    public BannerViewPager setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public BannerViewPager setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public BannerViewPager setAdapter(BaseBannerAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public BaseBannerAdapter getAdapter() {
        return adapter;
    }

    public void create() {
        create(adapter != null ? adapter.getData() : null);
    }

    @SuppressWarnings("unchecked")
    public void create(List list) {
        if (adapter == null) {
            throw new IllegalStateException("You must set adapter for BannerViewPager");
        }
        adapter.setData(list);
        viewPager.setAdapter(new Pages());
        onDataChanged(0);
    }

    @SuppressWarnings("unchecked")
    public void refreshData(List list) {
        if (adapter == null) {
            return;
        }
        adapter.setData(list);
        viewPager.setAdapter(new Pages());
        onDataChanged(0);
    }

    /** Removes one page (by its index in the data). */
    public void removeItem(int position) {
        if (adapter == null || position < 0 || position >= realCount()) {
            return;
        }
        adapter.getData().remove(position);
        viewPager.setAdapter(new Pages());
        onDataChanged(Math.max(0, Math.min(position, realCount() - 1)));
    }

    public int getCurrentItem() {
        int n = realCount();
        return n == 0 ? 0 : viewPager.getCurrentItem() % n;
    }

    public void setCurrentItem(int item) {
        int n = realCount();
        if (n == 0) {
            return;
        }
        viewPager.setCurrentItem(startPage() + Math.max(0, Math.min(item, n - 1)), false);
    }

    private int realCount() {
        return adapter == null ? 0 : adapter.getListSize();
    }

    private boolean looping() {
        return canLoop && realCount() > 1;
    }

    private int startPage() {
        return looping() ? (LOOP_PAGES / 2) * realCount() : 0;
    }

    private void onDataChanged(int current) {
        if (indicator != null) {
            indicator.setPageSize(realCount());
            indicator.onPageSelected(current);
        }
        setCurrentItem(current);
        handler.removeCallbacks(playTask);
        if (autoPlay) {
            handler.postDelayed(playTask, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(playTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoPlay) {
            handler.removeCallbacks(playTask);
            handler.postDelayed(playTask, interval);
        }
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return looping() ? realCount() * LOOP_PAGES : realCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = adapter.createPage(container, position % realCount()).itemView;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
