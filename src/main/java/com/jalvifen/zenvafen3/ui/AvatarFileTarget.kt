/*
 * Takes a downloaded avatar file requested by ContactsActivity.loadAvatar and decodes it into that
 * row's SuperTextView, square at iconWidth. Both callbacks stop and hide the shared progress view,
 * and both return early once the activity is destroyed.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.transition.Transition
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.coorchice.library.SuperTextView
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import java.io.File

/**
 * Loads a cached avatar file and applies it to the provided image view.
 */
internal class AvatarFileTarget(
    url: String,
    private val activity: ContactsActivity,
    private val progressView: View?,
    private val imageView: SuperTextView,
    private val iconWidth: Int
) : CachedFileTarget(url) {

    private fun hideProgress(progress: View) {
        progress.clearAnimation()
        progress.visibility = View.GONE
    }

    /**
     * When onLoadFailed is called, the spinner is hidden in a post to the progress view.
     */
    override fun onLoadFailed(drawable: Drawable?) {
        super.onLoadFailed(drawable)
        if (InnerClassHelper.isActivityDestroyed(activity)) return
        progressView?.post { hideProgress(progressView) }
    }

    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        if (InnerClassHelper.isActivityDestroyed(activity)) return
        progressView?.visibility = View.GONE
        progressView?.clearAnimation()
        // Empty files, and files whose type BitmapUtils reports as Unknown, keep the default photo
        // set by loadAvatar. Other files are decoded in RGB_565, which has no alpha channel.
        if (resource.length() > 0) {
            val mime = BitmapUtils.getFileMimeType(resource.absolutePath)
            if (mime != "Unknown") {
                imageView.setDrawable(
                    BitmapDrawable(
                        activity.resources,
                        BitmapUtils.decodeFileKeepAspect(
                            resource.absolutePath,
                            iconWidth,
                            iconWidth,
                            Bitmap.Config.RGB_565
                        )
                    )
                )
            }
        }
    }
}
