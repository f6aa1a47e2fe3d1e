/*
 * Handles page selection in the image viewer pager. Every change shows the controls again and
 * restarts their hide timer. It also moves the activity's currentMessage to the shown message and
 * keeps pageRange's currentIndex and currentMsgId in step, enabling or disabling the previous and
 * next buttons at the range ends. Finally it either refreshes the pager (for sns media) or asks
 * the activity for more messages when the first or last loaded page is reached. All state lives in
 * the activity; this listener keeps none of its own.
 */
package com.jalvifen.zenvafen3.ui

import androidx.viewpager.widget.ViewPager

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.widgets.StatedButton

class PageChangeListener(private val activity: IMShowImageActivity) :
    ViewPager.OnPageChangeListener {
    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /*
                * 滑动了一页或者变换了页面都会执行到onPageSelected方法
                * */
    override fun onPageSelected(position: Int) {
        DebugLog.facade.info(activity.tag2, "onPageSelected $position")
        // Drops positions outside the loaded list, so the messageList[position] lookups below
        // cannot go out of bounds.
        if (position < 0 || position >= activity.messageList.size) {
            return
        }

        // 任意页面切换时都重新显示控件并重置隐藏计时器
        if (!activity.isControlsVisible) {
            activity.toggleControlsStatic()
        }
        activity.scheduleControlsHideStatic(IMShowImageActivity.autoHideDelay)

        activity.currentMessage = activity.messageList[position]
        val pageRange = activity.pageRange
        if (pageRange != null) {
            // At the first message of the range the index is pinned to 0 and only "next" stays
            // usable; the early return skips the neighbour-based index tracking below.
            if (pageRange.firstMsgId == activity.currentMessage!!.msgId) {
                pageRange.currentIndex = 0
                pageRange.currentMsgId = pageRange.firstMsgId
                activity.updatePageIndicatorStatic()

                activity.findViewById<StatedButton>(R.id.btn_previous).isEnabled = false
                activity.findViewById<StatedButton>(R.id.btn_next).isEnabled = true
                return
            } else if (pageRange.lastMsgId == activity.currentMessage!!.msgId) {
                // At the last message the index is pinned to lastIndex and only "previous" stays
                // usable.
                pageRange.currentMsgId = pageRange.lastMsgId
                pageRange.currentIndex = pageRange.lastIndex
                activity.updatePageIndicatorStatic()

                activity.findViewById<StatedButton>(R.id.btn_previous).isEnabled = true
                activity.findViewById<StatedButton>(R.id.btn_next).isEnabled = false
                return
            }
            // Works out the direction by finding which neighbour of the new position holds the
            // previous currentMsgId. For example, if currentMsgId was messageList[3] and the user
            // swipes to position 2, then messageList[position + 1] matches and currentIndex goes
            // down by 1.
            if (pageRange.currentMsgId != activity.currentMessage!!.msgId) {
                // Position 0 and the last position are tested first, and position - 1 and
                // position + 1 are only read where that neighbour exists.
                if (position == 0 && activity.messageList.size > 1 && activity.messageList[1].msgId == pageRange.currentMsgId) {
                    pageRange.currentMsgId = activity.currentMessage!!.msgId
                    pageRange.currentIndex--
                    activity.updatePageIndicatorStatic()
                } else if (position == activity.messageList.lastIndex && position > 0 && activity.messageList[activity.messageList.lastIndex - 1].msgId == pageRange.currentMsgId) {
                    pageRange.currentMsgId = activity.currentMessage!!.msgId
                    pageRange.currentIndex++
                    activity.updatePageIndicatorStatic()
                } else if (position < activity.messageList.lastIndex && activity.messageList[position + 1].msgId == pageRange.currentMsgId) {
                    pageRange.currentMsgId = activity.currentMessage!!.msgId
                    pageRange.currentIndex--
                    activity.updatePageIndicatorStatic()
                } else if (position > 0 && activity.messageList[position - 1].msgId == pageRange.currentMsgId) {
                    pageRange.currentMsgId = activity.currentMessage!!.msgId
                    pageRange.currentIndex++
                    activity.updatePageIndicatorStatic()
                }

                // After leaving either end of the range, both navigation buttons are turned back
                // on.
                if (!activity.findViewById<StatedButton>(R.id.btn_previous).isEnabled) {
                    activity.findViewById<StatedButton>(R.id.btn_previous).isEnabled = true
                }

                if (!activity.findViewById<StatedButton>(R.id.btn_next).isEnabled) {
                    activity.findViewById<StatedButton>(R.id.btn_next).isEnabled = true
                }
            }
        }

        // For sns media the pager is only refreshed and no further messages are loaded.
        if (activity.isSnsMediaFlag) {
            activity.refreshPagerStatic()
            return
        }

        // 确定是否加载更多消息
        if (position == 0) { // 加载向前的消息
            // Reaching the first loaded page requests earlier messages, anchored at the current
            // message's creation time.
            activity.loadMessageStatic(
                false, true, activity.currentMessage!!.createTime!!.time
            )
        } else if (position == activity.messageList.lastIndex) { // 加载向后的消息
            // Reaching the last loaded page requests later messages, from the same time anchor.
            activity.loadMessageStatic(
                false, false, activity.currentMessage!!.createTime!!.time
            )
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
