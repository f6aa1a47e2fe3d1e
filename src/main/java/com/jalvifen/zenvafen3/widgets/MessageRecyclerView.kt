/*
 * Draw and layout overrides all delegate straight to RecyclerView, so drawing and layout behave as
 * in the base class.
 */
package com.jalvifen.zenvafen3.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MessageRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * A public flag that defaults to false.
     */
    var canForceRequestLayout = false

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    /**
     * requestLayout passes through unchanged. The lint suppression does not alter its behaviour.
     */
    @SuppressLint("WrongCall")
    @Override
    override fun requestLayout() {
        super.requestLayout()
    }
}
