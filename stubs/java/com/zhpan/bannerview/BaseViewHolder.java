/*
 * Stand-in for BannerViewPager's BaseViewHolder (com.zhpan.bannerview, zhpan): holds one page's
 * view.
 */
package com.zhpan.bannerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
