/*
 * Glide target that puts the loaded bitmap into an ImageView; onResourceReady passes the bitmap to
 * BitmapImageViewTarget unchanged.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition

internal class BitmapImageTarget(view: ImageView?) : BitmapImageViewTarget(view) {
    public override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        super.onResourceReady(resource, transition)
    }
}
