/*
 * Builds ValueAnimators that set a View's alpha on every frame. createAlphaAnimator makes a linear
 * one-pass fade, and createPulseAnimator wraps it to repeat forever in reverse, cancelling itself
 * at a repeat once the View is no longer shown. Callers must start the returned animator
 * themselves.
 */
package com.jalvifen.zenvafen3.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator

class AlphaAnimations {
    companion object {
        /**
         * 创建透明度动画并设置更新监听
         * @param target 动画的目标 View
         * @param fromAlpha 动画的起始透明度
         * @param toAlpha   动画的结束透明度
         * @param duration  动画一次的持续时间(echo time, not total time)
         */
        fun createAlphaAnimator(target: View, fromAlpha: Float, toAlpha: Float, duration: Long): ValueAnimator {
            return ValueAnimator.ofFloat(fromAlpha, toAlpha).apply {
                setDuration(duration)
                interpolator = LinearInterpolator()
                addUpdateListener {
                    applyAlpha(target, it)
                }
            }

        }

        /***
         * 周期性的透明度脉冲动画（无限重复、往返），目标 View 不可见时自动取消
         */
        fun createPulseAnimator(
            target: View,
            duration: Long = 300,
            vararg values: Float = floatArrayOf(0.3f, 1.0f)
        ): ValueAnimator {
            // @param values 脉动动画的 [起始值, 结束值]
            return createAlphaAnimator(target, values[0], values[1], duration).apply {
                // With REVERSE, each repeat plays in the opposite direction, so the default 0.3 to
                // 1.0 over 300 ms is one half-cycle and a full pulse takes 600 ms. Only values[0]
                // and values[1] are read, so fewer than two values throws.
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationRepeat(animator: Animator) {
                        // target 不可见时取消动画
                        if (!target.isShown) {
                            // Visibility is checked only at repeat boundaries, so a hidden View
                            // keeps animating until the current half-cycle ends.
                            cancel()
                        }
                    }
                })
            }
        }

        private fun applyAlpha(target: View, animator: ValueAnimator) {
            // The cast holds because both factories build the animator with ofFloat.
            target.alpha = (animator.animatedValue as Float)
        }

    }
}
