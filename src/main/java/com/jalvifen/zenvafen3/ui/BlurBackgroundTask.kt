/*
 * Decodes a drawable resource off the main thread, scaled to the logo view's measured size. It
 * then hands the drawable and a vertical offset to LogoSlideInTask on the main executor.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.Schedulers

internal class BlurBackgroundTask(
    private val imageView: ImageView,
    private val resourceId: Int,
    private val activity: LoginActivity
) : Runnable {
    override fun run() {
        // Both sizes come from the logo view, not imageView, so that view must already be measured
        // when this runs.
        val width = (activity.findViewCached<ImageView>(R.id.iv_zenvafen3)!!).measuredWidth
        val height: Int = activity.findViewCached<ImageView>(R.id.iv_zenvafen3)!!.measuredHeight
        val bitmap = BitmapUtils.decodeResourceScaled(imageView.resources, resourceId, width, height, Bitmap.Config.ARGB_8888)
        val drawable = BitmapDrawable(imageView.resources, bitmap)
        // Offset is 65/175 of the logo view's measured height
        val height1: Int = activity.findViewCached<ImageView>(R.id.iv_zenvafen3)!!.measuredHeight * 65 / 175
        // For a logo 350 px tall the offset is 350 * 65 / 175 = 130. Integer division drops any
        // remainder.
        Schedulers.mainExecutor.execute(LogoSlideInTask(activity, height1, drawable))
    }

}
