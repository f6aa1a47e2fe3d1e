/*
 * Stand-in for LoopView's (com.weigan.loopview) scroll listener: the wheel's scroll state changes
 * (LoopView.SCROLL_STATE_*) and each scroll step, with the item passing the centre line and the
 * total scroll offset.
 */
package com.weigan.loopview;

public interface OnItemScrollListener {
    void onItemScrollStateChanged(LoopView loopView, int currentPassItem, int oldScrollState, int scrollState, int totalScrollY);

    void onItemScrolling(LoopView loopView, int currentPassItem, int scrollState, int totalScrollY);
}
