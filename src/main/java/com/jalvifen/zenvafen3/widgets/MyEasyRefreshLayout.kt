/*
 * EasyRefreshLayout that lets an optional TouchDispatcher decide, for each event, whether the
 * refresh layout sees it and what result is reported upward.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.ajguan.library.EasyRefreshLayout
import com.jalvifen.zenvafen3.utils.TouchDispatcher

class MyEasyRefreshLayout @JvmOverloads constructor(context: Context,
                                                    attrs: AttributeSet? = null) :
        EasyRefreshLayout(context, attrs) {
    var mOnDispatchTouchEventListener: TouchDispatcher? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            // With no dispatcher the code is 0, which means normal dispatch.
            val event = mOnDispatchTouchEventListener?.dispatchTouchEvent(ev) ?: 0
            when (event) {
                0 -> return super.dispatchTouchEvent(ev)
                -1 -> {
                    super.dispatchTouchEvent(ev)
                    return false
                }
                -2 -> return true
                -3 -> {
                    super.dispatchTouchEvent(ev)
                    return true
                }
                1 -> return false
            }
            return super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only when dispatch throws, in which case the event is reported unhandled.
        return false
    }
}
