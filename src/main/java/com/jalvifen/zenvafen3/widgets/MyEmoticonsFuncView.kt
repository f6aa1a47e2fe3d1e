/*
 * Emoticon pager whose paging can be switched off, with an extra listener that observes every
 * touch before normal dispatch.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import sj.keyboard.widget.EmoticonsFuncView

class MyEmoticonsFuncView(context: Context?, attrs: AttributeSet?) : EmoticonsFuncView(context, attrs) {
    var pagingEnabled = true

    private var onTouchListener: OnTouchListener? = null

    /**
     * Kept apart from View.setOnTouchListener: this listener sees every event first, and its
     * return value is ignored.
     */
    fun setOnTouchListener1(onTouchListener: OnTouchListener?) {
        this.onTouchListener = onTouchListener
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // When pagingEnabled is false, the pager neither intercepts nor handles touches, so swipes
        // do not change pages.
        return pagingEnabled && super.onInterceptTouchEvent(event)
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled && super.onTouchEvent(event)
    }
}
