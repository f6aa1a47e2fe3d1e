/*
 * Links an animator's lifecycle to an AudioPlayView: on start, the view's temporary heights are
 * cleared, and on cancel, its temporary audio effect is applied. Every callback is logged under a
 * debug tag. The end callback only logs and then defers to the base adapter.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.widgets.AudioPlayView

class AudioPlayAnimatorListener(private val view:AudioPlayView):AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) {
        DebugLog.i("gyTest", "onAnimationCancel animation $animation")
        view.setTempAudioEffect()
    }

    override fun onAnimationEnd(animation: Animator) {
        DebugLog.i("gyTest", "onAnimationEnd animation $animation")
        super.onAnimationEnd(animation)
    }

    override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
        DebugLog.i("gyTest", "onAnimationStart animation $animation isReverse $isReverse")
        view.clearTempHeights()
    }
}
