/*
 * An animator listener whose start callback does nothing, like every other callback it inherits.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class NoopAnimListener : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
    }
}
