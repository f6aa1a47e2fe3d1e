/*
 * Receives a loaded page of chat messages, switches to the main thread, and merges the page into
 * the activity's message adapter and refresh layout. With isLastNew the whole list is replaced by
 * the page and the view scrolls to the bottom. With isBefore the page is inserted at the front.
 * Otherwise the page is appended. Both partial paths replace the list instead when the total would
 * pass 200 items.
 */
package com.jalvifen.zenvafen3.ui

import com.ajguan.library.LoadModel
import com.zenvafen.timsdk.entity.BaseTMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.widgets.MessageRecyclerView
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout

class LoadMessageCallback(private val isLastNew: Boolean, private val activity: IMChatActivity, private val isBefore: Boolean) : (List<BaseTMessage>)-> Unit {

    override fun invoke(messages: List<BaseTMessage>) {
        // The adapter and views are updated on the main thread, whatever thread delivered the
        // list.
        Schedulers.Mainer.execute {
            updateMessages(isLastNew, activity, messages, isBefore)
        }
    }

    private fun updateMessages(
        isLastNew: Boolean,
        activity: IMChatActivity,
        it: List<BaseTMessage>,
        isBefore: Boolean
    ) {
        // isLastNew is checked first, so it wins when both flags are true.
        if (isLastNew) {
            activity.messageAdapter.setList(it)
            if (activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).isEnableLoadMore()) {
                activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setLoadMoreModel(
                    LoadModel.NONE
                )
            }
            activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).loadMoreComplete()
            if (!activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).isEnablePullToRefresh()) {
                activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setEnablePullToRefresh(
                    true
                )
            }
            if (!activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).isEnableLoadMore()) {
                activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setLoadMoreModel(
                    LoadModel.ADVANCE_MODEL, 1
                )
            }
            // A second scroll is posted 32 ms later, so the bottom is reached even if the first
            // scroll runs before the new items are laid out.
            activity.scrollToBottomBridge()
            activity.findViewById<MessageRecyclerView>(R.id.mRecyclerView).postDelayed({
                scrollToBottomDelayed(activity)
            }, 32)
        } else if (isBefore) {
            // An empty page leaves the list and the refresh settings unchanged; only refreshComplete() and loadMoreComplete()
            // still run.
            if (it.isNotEmpty()) {
                // Example: 190 items plus a page of 20 makes 210, which is over 200, so the page
                // replaces the list instead of being inserted at index 0.
                if (activity.messageAdapter.itemCount + it.size > 200) { ///too much messages exist
                    activity.messageAdapter.setList(it)
                } else {
                    activity.messageAdapter.addData(0, it)
                }
                if (!activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).isEnableLoadMore()) {
                    activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setLoadMoreModel(
                        LoadModel.ADVANCE_MODEL, 1
                    )
                }
                activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setEnablePullToRefresh(
                    true
                )
            }
            activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
                .refreshComplete()
            activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
                .loadMoreComplete()
        } else {
            // An empty page only triggers loadMoreComplete(). A non-empty page calls refreshComplete() first, then appends or
            // replaces using the same 200-item limit.
            if (it.isNotEmpty()) {
                activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
                    .refreshComplete()
                if (activity.messageAdapter.itemCount + it.size > 200) { ///too much messages exist
                    activity.messageAdapter.setList(it)
                } else {
                    activity.messageAdapter.addData(it)
                }
            }
            activity.findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
                .loadMoreComplete()
        }

    }

    private fun scrollToBottomDelayed(activity: IMChatActivity) {
        activity.scrollToBottomBridge()
    }
}
