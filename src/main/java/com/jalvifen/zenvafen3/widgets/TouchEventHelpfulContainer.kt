/*
 * Lets a pluggable TouchEventHelper see touch events before the FrameLayout's normal handling. The
 * helper can fully consume a dispatch, steal events from children by intercepting, and also acts
 * as the view's OnTouchListener. Without a helper, every event takes the default path.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class TouchEventHelpfulContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    @set:JvmName("assignTouchEventHelper")
    var touchEventHelper: TouchEventHelper? = null

    /**
     * The base dispatchTouch throws, so any helper set on the container must override it. The
     * other two hooks return false by default.
     */
    open class TouchEventHelper: OnTouchListener {

        open fun dispatchTouch(ev: MotionEvent?): Boolean {
            throw NullPointerException()
        }

        open fun interceptTouch(ev: MotionEvent?): Boolean{
            return false
        }

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return false
        }
    }

    /**
     * Passing null removes both the helper and the touch listener.
     */
    fun setTouchEventHelper(helper: TouchEventHelper?){
        touchEventHelper = helper
        setOnTouchListener(touchEventHelper)
    }

    /**
     * A true result from the helper consumes the event, so neither the children nor this view's
     * own touch handling see it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        touchEventHelper?.let {
            if (it.dispatchTouch(ev)){
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        touchEventHelper?.let { helper ->
            if (helper.interceptTouch(ev)){
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
