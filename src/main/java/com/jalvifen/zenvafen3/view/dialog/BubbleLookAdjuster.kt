/*
 * A one-shot pre-draw listener. On the first pass while the tree is alive, it sets the look
 * position from the layout's measured size, then unregisters itself and returns false so that
 * frame is cancelled and the invalidated layout draws again.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.view.View
import android.view.ViewTreeObserver
import com.xujiaji.happybubble.BubbleLayout

// Centers the bubble's arrow once, right before the first draw, and forces an invalidate.
class BubbleLookAdjuster(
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
        // A look length of 0 means there is nothing to center, so the position is left as it is.
        if (layout.lookLength != 0) {
            // Example: measured width 300, look width 40 and paddings 10 and 10 give 10 + (300 -
            // 40 - 20) / 2 = 130.
            layout.setLookPosition(
                layout.paddingLeft +
                    ((layout.measuredWidth - layout.lookWidth - layout.paddingLeft - layout.paddingRight) / 2),
            )
            layout.invalidate()
        }

        view.viewTreeObserver.removeOnPreDrawListener(this)
        return false
    }
}
