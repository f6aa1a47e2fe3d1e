/*
 * FastScrollScrollView that hides the top fading edge unless it is enabled, stops intercepting
 * touches while disabled, and reports scroll changes to an OnCompatScrollChangeListener.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import me.zhanghai.android.fastscroll.FastScrollScrollView

class MyFastScrollScrollView @JvmOverloads constructor(context: Context,
                                                       attrs: AttributeSet? = null,
                                                       defStyle: Int = 0) : FastScrollScrollView(context, attrs, defStyle) {
    var enableTopFadingEdgeEffect = false

    override fun getTopFadingEdgeStrength(): Float {
        // The top fade is off by default. The base strength is used only when
        // enableTopFadingEdgeEffect is true.
        return if (enableTopFadingEdgeEffect) super.getTopFadingEdgeStrength() else 0f
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // A disabled view never intercepts, so children still get their touch events.
        if (!isEnabled) {
            return false
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x, y)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The listener runs after the base class has updated, and it receives both the new and old
        // positions.
        onCompatScrollChangeListener?.onScrollChange(this, l, t, oldl, oldt)
    }

    var onCompatScrollChangeListener: OnCompatScrollChangeListener? = null
}
