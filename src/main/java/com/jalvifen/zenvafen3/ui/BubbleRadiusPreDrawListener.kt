/*
 * One-shot pre-draw listener that sets the bubble's corner radius to half its height and redraws
 * it. It then queues BubbleShadowResetRunnable against the anchor and removes itself.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import android.view.ViewTreeObserver
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.xujiaji.happybubble.BubbleLayout

class BubbleRadiusPreDrawListener(
    private val view: View,
    private val bubble: BubbleLayout,
    private val anchor: View
) : ViewTreeObserver.OnPreDrawListener {
    /**
     * Starts true and is cleared on the first pass, so the work runs only once.
     */
    private var handled = true
    override fun onPreDraw(): Boolean {
        if (view.viewTreeObserver.isAlive && handled) {
            handled = false
            // half of the bubble's height, read from its private bounds
            bubble.setBubbleRadius((view as BubbleLayout).run {
                JavaReflectUtils.getField(BubbleLayout::class.java, "mBottom").getInt(bubble) -
                        JavaReflectUtils.getField(BubbleLayout::class.java, "mTop").getInt(bubble)
            } / 2)
            bubble.invalidate()

            bubble.post(BubbleShadowResetRunnable(bubble, anchor))
            view.viewTreeObserver.removeOnPreDrawListener(this)
            // Returning false cancels this draw pass, which would still use the old radius.
            return false
        } else
            return true
    }
}
