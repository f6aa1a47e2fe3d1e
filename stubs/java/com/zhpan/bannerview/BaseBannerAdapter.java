/*
 * Stand-in for BannerViewPager's BaseBannerAdapter (com.zhpan.bannerview, zhpan): the pages' data
 * (mList), the layout of a page and how a page is bound.
 */
package com.zhpan.bannerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBannerAdapter<T> {
    protected List<T> mList = new ArrayList<>();

    public abstract int getLayoutId(int viewType);

    protected abstract void bindData(BaseViewHolder<T> holder, T data, int position, int pageSize);

    public int getViewType(int position) {
        return 0;
    }

    public List<T> getData() {
        return mList;
    }

    void setData(List<? extends T> list) {
        mList = new ArrayList<>();
        if (list != null) {
            mList.addAll(list);
        }
    }

    public int getListSize() {
        return mList.size();
    }

    BaseViewHolder<T> createPage(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(getViewType(position)), parent, false);
        BaseViewHolder<T> holder = new BaseViewHolder<>(view);
        bindData(holder, mList.get(position), position, mList.size());
        return holder;
    }
}
