/*
 * A SwipeRefreshLayout that keeps the touch listener it is given and consults it before
 * intercepting, so that listener can take a gesture away from the children.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MySwipeRefreshLayout @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null) :
		SwipeRefreshLayout(context, attrs) {
	private var touchListener: View.OnTouchListener? = null
	
	override fun setOnTouchListener(l: View.OnTouchListener?) {
		this.touchListener = l
		super.setOnTouchListener(l)
	}
	
	override fun onTouchEvent(ev: MotionEvent?): Boolean {
		return super.onTouchEvent(ev)
	}
	
	override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
		// Interception happens as soon as the listener returns true, which skips the refresh
		// layout's own pull checks.
		return if (touchListener?.onTouch(this, ev) == true) {
			true
		} else super.onInterceptTouchEvent(ev)
	}
}
