/*
 * Handles a batch of messages loaded for the image viewer. On the first load, it appends the
 * current message after the batch and queries more messages of the same session, passing
 * criticalMsgTime and 40. It hands the result to PagerRefreshCallback along with the current
 * message's index. On later loads, it merges the batch with the activity's existing list, trimming
 * that list when the total would pass 120. It then finds the current message's new index and
 * rebuilds the pager on the UI thread.
 */
package com.jalvifen.zenvafen3.ui

import androidx.viewpager.widget.ViewPager
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.ThreadPools
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class ShowImageLoadCallback(
    private val isInit: Boolean,
    private val activity: IMShowImageActivity,
    private val criticalMsgTime: Long,
    private val otherCondition: String,
    private val isBefore: Boolean
) : Lambda<Unit>(1), Function1<Any?, Unit> {
    override fun invoke(param: Any?) {
        invoke(param as List<BaseTMessage>)
        return Unit
    }
    fun invoke(messages: List<BaseTMessage>) {
        val importantTempList = Ref.ObjectRef<MutableList<TChatMessage>>()
        importantTempList.element = messages as MutableList<TChatMessage>
        if (isInit) {
            // The index is taken before the add, so it is exactly where the current message lands.
            // For example, 12 loaded messages put it at index 12.
            val position = importantTempList.element.size
            val currentMessage = IMShowImageActivity.Companion.getCurrentMessage(activity)
            importantTempList.element.add(currentMessage!!)
            IMDaoHelper.queryMessageList(
                currentMessage.sessionId,
                currentMessage is TGroupChatMessage,
                false,
                false,
                criticalMsgTime,
                40, true, otherCondition, false, false,
                PagerRefreshCallback(importantTempList, activity, position)
            )
        } else {
            importantTempList.element = ArrayList<TChatMessage>()
            val tempList = Ref.ObjectRef<Array<TChatMessage>?>()

            // For example, 115 existing messages plus 20 loaded is 135, which is over 120. So only
            // a 10-message head of the existing list is kept when loading before, or an 11-message
            // tail when loading after. An empty batch never trims.
            if (messages.isNotEmpty() && (messages.size + IMShowImageActivity.Companion.getMessageList(activity).size) > 120) {
                if (isBefore) {
                    tempList.element = IMShowImageActivity.Companion.getMessageList(activity).subList(0, 10).toTypedArray<TChatMessage>()
                } else {
                    val lastIndex = IMShowImageActivity.Companion.getMessageList(activity).lastIndex
                    tempList.element = IMShowImageActivity.Companion.getMessageList(activity).subList(lastIndex - 10, lastIndex + 1).toTypedArray<TChatMessage>()
                }
                importantTempList.element.addAll(tempList.element!!.toMutableList())
            }
            // Loading before puts the batch ahead of what is kept, and loading after puts it
            // behind. Without trimming, the whole existing list is kept. An empty batch leaves the
            // pager untouched.
            if (messages.isNotEmpty()) {
                if (isBefore) {
                    if (tempList.element != null) {
                        importantTempList.element.addAll(0, messages)
                    } else {
                        importantTempList.element.addAll(messages)
                        importantTempList.element.addAll(IMShowImageActivity.Companion.getMessageList(activity))
                    }
                } else {
                    if (tempList.element != null) {
                        importantTempList.element.addAll(messages)
                    } else {
                        importantTempList.element.addAll(messages)
                        importantTempList.element.addAll(0, IMShowImageActivity.Companion.getMessageList(activity))
                    }
                }
                val currentMessage = IMShowImageActivity.Companion.getCurrentMessage(activity)
                // If the current message is not in the merged list, indexOf gives -1.
                val newSelectPosition = importantTempList.element.indexOf(currentMessage!!)

                activity.runOnUiThread { refreshPagerAndMessages(
                    activity, importantTempList, tempList, newSelectPosition) }
            }
        }
    }

    companion object {
        private fun refreshPagerAndMessages(activity: IMShowImageActivity, tempMessageList: Ref.ObjectRef<MutableList<TChatMessage>>,
            tempList: Ref.ObjectRef<Array<TChatMessage>?>, newSelectPosition: Int
        ) {
            val viewPager = activity.findViewById<ViewPager>(R.id.mViewPager)
            // The page-change listener is detached while the list and adapter change, and
            // reattached at the end.
            viewPager.removeOnPageChangeListener(IMShowImageActivity.Companion.getPageChangeListener(activity))

            IMShowImageActivity.Companion.getMessageList(activity).clear()
            IMShowImageActivity.Companion.getMessageList(activity).addAll(tempMessageList.element)
            // When nothing was trimmed and the pager already has an adapter, it only notifies the
            // adapter of the new count and then sets the current item. In every other case it
            // rebuilds the adapter at newSelectPosition.
            if ((tempList.element == null || tempList.element!!.isEmpty()) && viewPager.adapter != null) {
                val adapter = viewPager.adapter
                adapter?.notifyDataSetChanged()
                viewPager.currentItem = newSelectPosition
            } else {
                IMShowImageActivity.Companion.setupPagerAdapterStatic(activity, newSelectPosition)
            }
            viewPager.addOnPageChangeListener(IMShowImageActivity.Companion.getPageChangeListener(activity))
        }
    }
}
