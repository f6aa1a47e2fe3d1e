/*
 * File target that paints a fetched theme image as the ImageView's background, decoded as RGB_565.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.widget.ImageView
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.setBackgroundBigImageFromFile
import java.io.File
import com.bumptech.glide.request.transition.Transition

class ThemeImageTarget(url: String, private val view: ImageView) : CachedFileTarget(url) {

    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        // A missing file leaves the current background unchanged.
        if (resource.exists()) {
            view.setBackgroundBigImageFromFile(resource.absolutePath, config = Bitmap.Config.RGB_565)
        }
    }
}
