/*
 * The wave bars of a voice message. Each bar's height is its scale (setLineHeightScales) of the
 * view height, moved along by transY, which the chat list animates from 0 to twice the height
 * while the voice plays: a bar's height is (scale * h + transY) modulo h, so the bars rise and
 * fall in turn. Bars and the gaps between them share the width, a bar being
 * setLineWidthScaleWithDivider times as wide as a gap. setTempAudioEffect freezes the current
 * heights (the animation was cancelled); clearTempHeights goes back to the moving ones.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AudioPlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private var lineHeightScales = floatArrayOf(.2f, .6f, .4f, .8f, .6f)
    private var lineWidthScaleWithDivider = 1f
    private var tempHeights: FloatArray? = null

    var transY = 0f
        set(value) {
            field = value
            invalidate()
        }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setLineWidthScaleWithDivider(scale: Float) {
        lineWidthScaleWithDivider = scale
        invalidate()
    }

    fun setLineHeightScales(vararg scales: Float) {
        lineHeightScales = scales
        invalidate()
    }

    fun setTempAudioEffect() {
        tempHeights = currentHeights()
        invalidate()
    }

    fun clearTempHeights() {
        tempHeights = null
        invalidate()
    }

    private fun currentHeights(): FloatArray {
        val h = (height - paddingTop - paddingBottom).toFloat()
        return FloatArray(lineHeightScales.size) { i ->
            if (h <= 0f) 0f else (lineHeightScales[i] * h + transY) % h
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = lineHeightScales.size
        if (n == 0) return
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val lineWidth = w / (n + (n - 1) / lineWidthScaleWithDivider)
        val divider = lineWidth / lineWidthScaleWithDivider
        val heights = tempHeights ?: currentHeights()
        val bottom = paddingTop + h
        for (i in 0 until n) {
            val left = paddingLeft + i * (lineWidth + divider)
            val top = bottom - heights.getOrElse(i) { 0f }
            canvas.drawRect(left, top, left + lineWidth, bottom, paint)
        }
    }
}
