/*
 * NestedScrollView with the same disabled-intercept and scroll-listener hooks as the fast-scroll
 * variant, but with the top fade always off.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import com.jalvifen.zenvafen3.utils.DebugLog

class MyNestedScrollview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : NestedScrollView(context, attrs, defStyle) {
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Every scroll change is logged under the tag "gyTest" before it is handled.
        DebugLog.i("gyTest", "onScrollChanged t $t oldt $oldt")
        super.onScrollChanged(l, t, oldl, oldt)
        onCompatScrollChangeListener?.onScrollChange(this, l, t, oldl, oldt)
    }

    var onCompatScrollChangeListener: OnCompatScrollChangeListener? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // While disabled, touches go to the children instead of being taken for scrolling.
        if (!isEnabled) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x, y)
    }

    override fun getTopFadingEdgeStrength(): Float {
        return 0.0f
    }
}
