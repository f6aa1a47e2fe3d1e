/*
 * Runs on the first pre-draw pass while the tree is alive and builds the background bitmap. It
 * hands the bitmap to the layout, then unregisters and returns false so the frame restarts with
 * the new image.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import android.view.ViewTreeObserver
import com.jalvifen.zenvafen3.R
import com.xujiaji.happybubble.BubbleLayout

// Builds the bubble background once: the image on a filled color, as tall as the measured view.
class BubbleBackgroundPreDrawListener(
    private val view: View,
    private val layout: BubbleLayout,
) : ViewTreeObserver.OnPreDrawListener {
    private var firstDrawPending = true

    override fun onPreDraw(): Boolean {
        if (!view.viewTreeObserver.isAlive || !firstDrawPending) {
            return true
        }

        firstDrawPending = false
        val target = view as BubbleLayout
        val source = BitmapFactory.decodeResource(layout.resources, R.drawable.bubble_v3_bg)
        // Width follows the decoded image and height follows the view. A 600x400 image in a
        // 900-tall view yields 600x900, with rows past 400 showing only the fill color. RGB_565
        // holds no alpha.
        val combined = Bitmap.createBitmap(source.width, target.measuredHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(combined)
        // The fill is drawn first so the image covers it wherever the two overlap.
        canvas.drawColor(-1182988)
        canvas.drawBitmap(source, 0f, 0f, null)
        layout.setBubbleImageBg(combined)
        layout.invalidate()

        view.viewTreeObserver.removeOnPreDrawListener(this)
        return false
    }
}
