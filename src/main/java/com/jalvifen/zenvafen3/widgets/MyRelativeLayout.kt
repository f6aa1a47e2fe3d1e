/*
 * Subclasses RelativeLayout with layout and measure overrides that only call through to the
 * superclass, so children are measured and placed exactly as in RelativeLayout.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class MyRelativeLayout @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
		RelativeLayout(context, attrs, defStyleAttr) {
	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		super.onLayout(changed, l, t, r, b)
	}
	
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
	}
}
