/*
 * A Glide target that receives the downloaded cover file and paints it as the background of the
 * container's mVideoCover view, decoded as RGB_565.
 */
package com.jalvifen.zenvafen3.widgets

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.transition.Transition
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.setBackgroundBigImageFromFile
import java.io.File

class CoverImageTarget(
    path: String, private val container: GreetingCardContainer
) : CachedFileTarget(path) {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        // A missing file is ignored, leaving the cover that setGreetingCardThemeInfo cleared.
        if (resource.exists()) {
            (container.findCachedView(R.id.mVideoCover) as ImageView).setBackgroundBigImageFromFile(
                resource.absolutePath,
                config = Bitmap.Config.RGB_565
            )
        }
    }
}
