/*
 * Footer view for the SMS list's paging. It inflates its own layout and maps each load state to a
 * child view. In the Complete, End and Fail states, the whole footer is made invisible while the
 * activity's hideLoadMoreIfNotFull is true, so a list that does not fill the screen shows no
 * footer. During Loading it is always visible.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.LogUtil

class DeviceSMSLoadMoreView(private val device_sms_activity: DeviceSMSListActivity) :
    BaseLoadMoreView() {
    override fun getRootView(parent: ViewGroup): View {
        return parent.getItemView(R.layout.quick_view_load_more_sms)
    }

    /**
     * The base convert runs first, and the visibility of the whole item view is then set over it.
     */
    override fun convert(holder: BaseViewHolder, position: Int, loadMoreStatus: LoadMoreStatus) {
        super.convert(holder, position, loadMoreStatus)
        LogUtil.i(
            "gyTest",
            "LoadMoreStatus " + loadMoreStatus + " isNeedHideLoadMoreViewIfNoFullPage " + device_sms_activity.hideLoadMoreIfNotFull
        )
        when (loadMoreStatus) {
            LoadMoreStatus.Complete, LoadMoreStatus.End, LoadMoreStatus.Fail -> {
                val holderItemView = holder.itemView
                if (device_sms_activity.hideLoadMoreIfNotFull) {
                    // INVISIBLE keeps the footer's space in the layout while hiding its content.
                    holderItemView.visibility = View.INVISIBLE
                } else {
                    holderItemView.visibility = View.VISIBLE
                }
            }

            LoadMoreStatus.Loading -> {
                val holderItemView = holder.itemView
                holderItemView.visibility = View.VISIBLE
            }

            else -> {}
        }
    }

    override fun getLoadingView(holder: BaseViewHolder): View {
        return holder.getView(R.id.load_more_loading_view)
    }

    override fun getLoadComplete(holder: BaseViewHolder): View {
        return holder.getView(R.id.load_more_load_complete_view)
    }

    override fun getLoadEndView(holder: BaseViewHolder): View {
        return holder.getView(R.id.load_more_load_end_view)
    }

    override fun getLoadFailView(holder: BaseViewHolder): View {
        return holder.getView(R.id.load_more_load_fail_view)
    }
}
