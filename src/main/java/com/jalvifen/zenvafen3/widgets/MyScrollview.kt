/*
 * A ScrollView that hides its top fading edge unless enabled, never intercepts touches while
 * disabled, and forwards every scroll change to an optional listener.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class MyScrollview @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
		ScrollView(context, attrs, defStyleAttr) {
	var enableTopFadingEdgeEffect: Boolean = false
	var onCompatScrollChangeListener: OnCompatScrollChangeListener? = null
	
	override fun scrollTo(x: Int, y: Int) {
		super.scrollTo(x, y)
	}
	
	override fun getTopFadingEdgeStrength(): Float {
		// Returning 0 draws no top fade, whatever fading edges the view has configured.
		return if (enableTopFadingEdgeEffect) {
			super.getTopFadingEdgeStrength()
		} else 0.0f
	}
	
	override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
		// While disabled it never intercepts, so children keep receiving the gesture.
		return if (isEnabled) {
			super.onInterceptTouchEvent(ev)
		} else false
	}
	
	override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
		super.onScrollChanged(l, t, oldl, oldt)
		onCompatScrollChangeListener?.onScrollChange(this, l, t, oldl, oldt)
	}
}
