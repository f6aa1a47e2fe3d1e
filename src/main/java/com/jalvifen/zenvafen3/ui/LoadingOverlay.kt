/*
 * A full-screen loading spinner is laid over an activity's content FrameLayout. The first show
 * builds the view tree once and keeps it in container. That tree is a clickable blocker holding a
 * 56dp box, which contains a rotating view with a circle drawn over it. Later shows only make it
 * visible, restart the rotation and fade it in. show and hide also switch the screen-wake
 * behaviour through ScreenWakeManager. Both calls must run on the UI thread, since they touch
 * views.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.setBackgroundCompat

class LoadingOverlay(
    private val activity: Activity,
    private var animation: RotateAnimation? = null,
    private var spinnerView: View? = null,
    private var container: ViewGroup? = null
) {

    fun show(duration: Long = 0L) {
        val container = container
        // The tree is built only while container is null. If the content view is not a
        // FrameLayout, nothing is attached, so every show repeats this branch, including the
        // registerWakeLock call.
        if (container == null) {
            ScreenWakeManager.registerWakeLock(activity)

            // The view spins from 0 to 359 degrees around its own centre. Each turn takes 500 ms,
            // repeatCount -1 repeats it without end, and the linear interpolator keeps the speed
            // constant.
            val rotation = RotateAnimation(
                0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                this.duration = 500
                repeatCount = -1
                repeatMode = Animation.RESTART
                interpolator = LinearInterpolator()
            }
            animation = rotation

            val content = activity.findViewById<View>(android.R.id.content) as? FrameLayout
            if (content != null) {
                // Because it is clickable, the blocker takes in touches across the whole screen
                // while shown, so the views underneath cannot be tapped.
                val blocker = FrameLayout(activity).apply {
                    isClickable = true
                }

                val spinnerContainer = FrameLayout(activity)
                val sizePx = DisplayUtils.dpToPx(activity, 56f)
                spinnerContainer.layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
                    gravity = Gravity.CENTER
                }
                spinnerContainer.setBackgroundCompat(ContextCompat.getDrawable(activity, R.drawable.loading_bg))

                val spinner = View(activity).apply {
                    setBackgroundCompat(ContextCompat.getDrawable(activity, R.drawable.icon_red))
                    this.animation = rotation
                }
                spinnerView = spinner
                spinnerContainer.addView(spinner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                val background = View(activity).apply {
                    setBackgroundCompat(ContextCompat.getDrawable(activity, R.drawable.circle_white_bg))
                }
                // The circle is added after the spinner, so the FrameLayout draws it on top of the
                // rotating view.
                spinnerContainer.addView(background, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                blocker.addView(spinnerContainer)
                this.container = blocker
                content.addView(blocker, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }

        // The animation is cleared and then started again so that the rotation restarts even when
        // show is called while it is already visible.
        this.container?.visibility = View.VISIBLE
        spinnerView?.apply {
            clearAnimation()
            startAnimation(this@LoadingOverlay.animation)
        }

        // A positive duration always fades in from 0. Otherwise the overlay only gets a 60 ms
        // fade, and only if an earlier fade left its alpha below 1.
        if (duration > 0) {
            this.container?.apply {
                alpha = 0f
                animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .start()
            }
        } else if (this.container?.alpha != 1f) {
            this.container?.animate()
                ?.alpha(1f)
                ?.setDuration(60L)
                ?.start()
        }

        ScreenWakeManager.keepScreenOn(activity)
    }

    /**
     * This hides the overlay and stops the rotation but keeps the views attached, so the next show
     * reuses them.
     */
    fun hide() {
        ScreenWakeManager.makeScreenNotAlwaysOn(activity, 100000)
        container?.visibility = View.GONE
        spinnerView?.clearAnimation()
    }
}
