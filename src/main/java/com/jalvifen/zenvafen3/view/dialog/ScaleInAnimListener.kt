/*
 * At animation start, puts the bubble's pivot at its bottom center so scaling is anchored there.
 * For example, a 300x200 measured bubble gets pivot (150, 200).
 */
package com.jalvifen.zenvafen3.view.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.jalvifen.zenvafen3.widgets.MyBubbleLayout

internal class ScaleInAnimListener(
    private val bubble: MyBubbleLayout,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        bubble.pivotX = bubble.measuredWidth / 2f
        bubble.pivotY = bubble.measuredHeight * 1f
    }
}
