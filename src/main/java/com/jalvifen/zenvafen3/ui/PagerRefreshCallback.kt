/*
 * Receives a batch of loaded messages and appends them to an accumulated list, then makes sure the
 * activity has a page range. Next, on ThreadPools, it replaces the activity's message list with
 * the accumulated one, sets the previous and next buttons, and rebuilds the pager adapter at the
 * selected position. The untyped invoke casts its argument and forwards to the typed one.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.widgets.StatedButton
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class PagerRefreshCallback(
    private val tempMessageList: Ref.ObjectRef<MutableList<TChatMessage>>,
    private val activity: IMShowImageActivity,
    private val selectPosition: Int) : Lambda<Unit>(1), Function1<Any?, Unit> {
    override fun invoke(param: Any?) {
        invoke(param as List<BaseTMessage>)
        return Unit
    }
    fun invoke(messages: List<BaseTMessage>) {
        if (messages.isNotEmpty()) {
            // The list is shared by reference with the caller, so these messages go after whatever
            // it already holds, such as earlier messages and the current message.
            tempMessageList.element.addAll(messages as Collection<TChatMessage>)
        }
        // The range is loaded only when it is absent, so later calls reuse the existing one.
        if (IMShowImageActivity.Companion.getPageRange(activity) == null) {
            IMShowImageActivity.Companion.loadPageRangeStatic(activity)
        }
        ThreadPools.execute { updatePagerAfterLoad(activity, tempMessageList, selectPosition) }
    }

    companion object {
        private fun updatePagerAfterLoad(activity: IMShowImageActivity, tempMessageList: Ref.ObjectRef<MutableList<TChatMessage>>, selectPosition: Int) {
            IMShowImageActivity.Companion.updatePageIndicatorStatic(activity)
            val messageList = IMShowImageActivity.Companion.getMessageList(activity)
            messageList.clear()
            messageList.addAll(tempMessageList.element)
            if (messageList.size <= 1) {
                activity.findViewById<StatedButton>(R.id.btn_previous).visibility = View.GONE
                activity.findViewById<StatedButton>(R.id.btn_next).visibility = View.GONE
            } else {
                activity.findViewById<StatedButton>(R.id.btn_previous).visibility = View.VISIBLE
                activity.findViewById<StatedButton>(R.id.btn_next).visibility = View.VISIBLE
                val range = IMShowImageActivity.Companion.getPageRange(activity)
                if (range != null) {
                    // At the last message only "previous" is enabled, and at the first message
                    // only "next" is. For any other current id, the enabled flags are left as they
                    // were.
                    if (range.currentMsgId == range.lastMsgId) {
                        activity.findViewById<StatedButton>(R.id.btn_next).isEnabled = false
                        activity.findViewById<StatedButton>(R.id.btn_previous).isEnabled = true
                    } else if (range.currentMsgId == range.firstMsgId) {
                        activity.findViewById<StatedButton>(R.id.btn_next).isEnabled = true
                        activity.findViewById<StatedButton>(R.id.btn_previous).isEnabled = false
                    }
                }
            }

            val viewPager = activity.findViewById<ViewPager>(R.id.mViewPager)
            // The listener is detached while the adapter is rebuilt and reattached afterwards, so
            // the setup's own page change does not reach it.
            viewPager.removeOnPageChangeListener(IMShowImageActivity.Companion.getPageChangeListener(activity))

            IMShowImageActivity.Companion.setupPagerAdapterStatic(activity, selectPosition)

            viewPager.addOnPageChangeListener(IMShowImageActivity.Companion.getPageChangeListener(activity))
        }
    }
}
