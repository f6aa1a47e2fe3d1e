/*
 * Chains the voice-tip animation. Each finished step starts the next through animateVoiceTips
 * until step 5; then the tip is restored to full opacity and message -3 is scheduled 2000 ms
 * later. A cancelled step moves the chain on as well, through the onAnimationEnd that the
 * framework calls after onAnimationCancel.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.TextView
import com.jalvifen.zenvafen3.R

class RecordTipsAnimator(val step: Int ,val recordHandler: RecordHandler, private val activity: IMChatActivity): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (step < 5) {
            recordHandler.runVoiceTipsAnimation(step + 1)
        } else {
            activity.findViewById<TextView>(R.id.tv_voice_tips).alpha = 1f
            recordHandler.sendEmptyMessageDelayed(-3, 2000)
        }
    }
}
