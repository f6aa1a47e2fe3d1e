/*
 * Lets an outside listener claim a touch gesture for a child view so the swipe menu stays shut.
 * While childViewHandled is true, each event reaches the parent layout with swiping turned off.
 * ACTION_UP or ACTION_CANCEL clears the claim and resets the library's static touch flag by
 * reflection, and detaching from the window resets that flag too.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.mcxtzhang.swipemenulib.SwipeMenuLayout
import com.jalvifen.zenvafen3.utils.LogUtil

class MySwipeMenuLayout @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
		SwipeMenuLayout(context, attrs, defStyleAttr) {
	var onSwipeEventListener: OnSwipeEventListener? = null
	private var childViewHandled: Boolean = false
	private var logTag: String = ""
	
	override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
		// Swiping is switched off only for the super call, and then the previous setting is
		// restored.
		return if (childViewHandled) {
			val enabled = isSwipeEnable
			isSwipeEnable = false
			val b = super.onInterceptTouchEvent(ev)
			isSwipeEnable = enabled
			b
		} else super.onInterceptTouchEvent(ev)
	}
	
	override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
		if (ev?.action == MotionEvent.ACTION_CANCEL || ev?.action == MotionEvent.ACTION_UP) {
			return if (childViewHandled) {
				isSwipeEnable = false
				val b = super.dispatchTouchEvent(ev)
				// After a claimed gesture ends, swiping is turned back on unconditionally rather
				// than restored to its earlier value.
				isSwipeEnable = true
				childViewHandled = false
				// Reset SwipeMenuLayout's static touch flag
				val method = JavaReflectUtils.getField(
						SwipeMenuLayout::class.java,
						"isTouching")!!
				// The field is static, so set is called with a null receiver.
				method.set(null, false)
				b
			} else super.dispatchTouchEvent(ev)
		} else {
			if (!childViewHandled) {
				val b = onSwipeEventListener?.onSwipeEvent(ev) ?: false
				// When no listener is set or it declines, swiping is forced on and the event goes
				// through unchanged.
				if (!b) {
					isSwipeEnable = true
					return super.dispatchTouchEvent(ev)
				}
			}
			childViewHandled = true
			if (logTag.isEmpty()) {
				logTag = context?.javaClass?.simpleName ?: "MySwipeMenuLayout"
			}
			LogUtil.i(logTag, "isChildViewHandled = true")
			val enabled = isSwipeEnable
			isSwipeEnable = false
			val b = super.dispatchTouchEvent(ev)
			isSwipeEnable = enabled
			return b
		}
	}
	
	interface OnSwipeEventListener {
		fun onSwipeEvent(event: MotionEvent?): Boolean
	}
	
	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		// Reset SwipeMenuLayout's static touch flag
		val method = JavaReflectUtils.getField(SwipeMenuLayout::class.java, "isTouching")!!
		method.set(null, false)
	}
}
