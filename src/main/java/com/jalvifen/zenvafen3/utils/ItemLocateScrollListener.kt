/*
 * Logs RecyclerView scroll states and positions. When scrolling becomes idle while itemLocator
 * reports highlighted, it clears that flag and posts a RecyclerViewLocateRunnable for the list.
 * Because the flag is cleared, this happens once per highlight: later idle states do nothing until
 * the flag is set again. The companion's scrollToTarget scrolls immediately, and only with a
 * LinearLayoutManager.
 */
package com.jalvifen.zenvafen3.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ItemLocateScrollListener() : RecyclerView.OnScrollListener() {
    /**
     * Must be assigned before the first idle scroll state, or reading this lateinit property
     * throws.
     */
    lateinit var itemLocator: ViewStateExtensions


    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE ->
                DebugLog.facade.debug("RecyclerViewItemLocateHelper", "onScrollStateChanged SCROLL_STATE_IDLE")

            RecyclerView.SCROLL_STATE_DRAGGING ->
                DebugLog.facade.debug("RecyclerViewItemLocateHelper", "onScrollStateChanged SCROLL_STATE_DRAGGING")

            RecyclerView.SCROLL_STATE_SETTLING ->
                DebugLog.facade.debug("RecyclerViewItemLocateHelper", "onScrollStateChanged SCROLL_STATE_SETTLING")
        }

        if (newState == RecyclerView.SCROLL_STATE_IDLE && itemLocator.isHighlighted) {
            itemLocator.isHighlighted = false
            // Gives -1 when the layout manager is not a LinearLayoutManager or when no item is
            // completely visible. The log then shows -1 for targetViewTop if no view is found.
            var lastVisibilityItem = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: -1
            val targetView = (recyclerView.layoutManager as? LinearLayoutManager)?.findViewByPosition(lastVisibilityItem)
            DebugLog.facade.debug(
                "RecyclerViewItemLocateHelper", "onScrollStateChanged " +
                        " lastVisibilityItem $lastVisibilityItem" +
                        " recyclerViewHeight ${recyclerView.measuredHeight}" +
                        " lastVisibilityItem $lastVisibilityItem" +
                        " targetView ${targetView}" +
                        " targetViewTop ${targetView?.top ?: -1}"
            )
            recyclerView.post(RecyclerViewLocateRunnable(recyclerView, itemLocator))
        }
    }


    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        var layoutManager = recyclerView.layoutManager

        val lastVisibilityItem = (layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: -1
        DebugLog.facade.debug("RecyclerViewItemLocateHelper", "onScrolled dy $dy" + "  lastVisibilityItem $lastVisibilityItem")
    }


    companion object {
        private fun scrollToTarget(recyclerView: RecyclerView, locator: ViewStateExtensions) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            layoutManager?.apply {
                // Uses the locator's getRetryCount value as the adapter position with offset 0,
                // which lines that item's top up with the list's top. Other layout managers are
                // left untouched.
                scrollToPositionWithOffset(locator.retryCount, 0)
            }
        }

        /**
         * Scrolls synchronously through scrollToTarget rather than posting.
         */
        fun postScrollToTarget(recyclerView: RecyclerView, locator: ViewStateExtensions) {
            scrollToTarget(recyclerView, locator)
        }
    }
}
