/*
 * Draws the covered text range at the baseline y instead of an image, using textPaint when it is
 * set and otherwise the paint passed in; text must not be null.
 */
package com.jalvifen.zenvafen3.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.style.ImageSpan

class PaintedImageSpan(drawable: Drawable, verticalAlignment: Int): ImageSpan(drawable, verticalAlignment) {
    private var textPaint: TextPaint? = null

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.drawText(text!!, start, end, x, y.toFloat(), textPaint ?: paint)
    }
}
