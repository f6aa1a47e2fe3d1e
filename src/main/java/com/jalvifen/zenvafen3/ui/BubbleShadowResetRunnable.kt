/*
 * After layout, checks on screen whether the bubble's top sits above the anchor view's bottom; if
 * so it makes the bubble opaque and removes its shadow.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.xujiaji.happybubble.BubbleLayout

internal class BubbleShadowResetRunnable(
    private val layout: BubbleLayout,
    private val view: View
) : Runnable {

    override fun run() {
        // One array is reused for both positions, and only index 1, the y coordinate, is read.
        val rootViewPos = intArrayOf(0, 0)
        layout.getLocationOnScreen(rootViewPos)
        val layoutRealTop = rootViewPos[1]
        view.getLocationOnScreen(rootViewPos)
        // Example: a layout top of 500 and a view top of 400 with height 150 give a bottom of 550,
        // so 500 < 550 triggers the reset.
        val realBottom = rootViewPos[1] + view.measuredHeight
        // the bubble overlaps the view: make it opaque and drop its shadow
        if (layoutRealTop < realBottom) {
            layout.setBubbleColor(setColorAlpha(layout.bubbleColor, 1f))
            layout.setShadowX(0)
            layout.setShadowY(0)
            layout.setShadowRadius(0)
            layout.invalidate()
        }
    }
}
