/*
 * Moves the login logo to a start position and animates its translation back to 0 over 300 ms,
 * after a 60 ms delay. It does nothing if the logo view is missing.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.setBackgroundCompat

internal class LogoSlideInTask(
    private val activity: LoginActivity,
    private val offset: Int,
    private val drawable: BitmapDrawable
) : Runnable {
    override fun run() {
        val target = activity.findViewById<ImageView?>(R.id.iv_zenvafen3)
        if (target != null) {
            val params = target.getLayoutParams() as ViewGroup.MarginLayoutParams
            // Example: a logo margin of 200 and an offset of 50 give topMargin 150. With a
            // measured height of 80, the mask offset is 230, the logo's bottom edge.
            params.topMargin = activity.getLogoTopMargin() - offset
            activity.setLoginMaskOffset(target.getMeasuredHeight() + params.topMargin)
            activity.refreshVideoMask()
            target.setBackgroundCompat(drawable)
            target.requestLayout()
            val animator = target.animate().translationY(0f)
            animator.setDuration(300L)
            animator.setStartDelay(60L)
            animator.start()
        }
    }
}
