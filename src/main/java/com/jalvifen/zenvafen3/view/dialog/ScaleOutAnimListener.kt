/*
 * At animation start, makes the bubble visible and moves its pivot to bottom center, e.g. (150,
 * 200) for a 300x200 measured bubble.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.jalvifen.zenvafen3.widgets.MyBubbleLayout

internal class ScaleOutAnimListener(
    private val bubble: MyBubbleLayout,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        bubble.visibility = View.VISIBLE
        bubble.pivotX = bubble.measuredWidth / 2f
        bubble.pivotY = bubble.measuredHeight * 1f
    }
}
