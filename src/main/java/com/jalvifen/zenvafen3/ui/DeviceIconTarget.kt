/*
 * A Glide bitmap target that shows the loaded bitmap in the given ImageView, deferring entirely to
 * BitmapImageViewTarget's behaviour.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition

class DeviceIconTarget(view: ImageView?) : BitmapImageViewTarget(view) {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        super.onResourceReady(resource, transition)
    }
}
