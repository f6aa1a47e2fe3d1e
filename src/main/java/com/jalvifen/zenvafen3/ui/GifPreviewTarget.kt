/*
 * Shows an animated preview once an emoji's file has reached the cache. a(...) moves to the UI
 * thread, and showGifPreview decodes the file into a GifDrawable only if the press listener still
 * holds the matching emoji as selected. The drawable is stored on EmojiPressListener, which clears
 * it when the touch ends, so the two classes share that field.
 */
package com.jalvifen.zenvafen3.ui

import android.net.Uri
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import java.io.File
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import com.bumptech.glide.request.transition.Transition

class GifPreviewTarget(
    url: String,
    private val activity: IMChatActivity,
    private val emojiPressListener: EmojiPressListener,
    private val gifImageView: GifImageView
) : CachedFileTarget(url) {

    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        // Decoding the file and setting the view background are done inside runOnUiThread.
        activity.runOnUiThread { showGifPreview(emojiPressListener, this, resource, activity, gifImageView)
        }
    }

    /**
     * Calls reset() on the drawable and ignores the integer it is given.
     */
    private fun restartGif(gifDrawable: GifDrawable, i: Int) {
        gifDrawable.reset()
    }

    private fun showGifPreview(
        listener: EmojiPressListener,
        target: GifPreviewTarget,
        resource: File,
        activity: IMChatActivity,
        imageView: GifImageView
    ) {
        // Drops stale loads: if the finger has been lifted or has moved to another emoji,
        // selectedEmoji is null or no longer matches this target's url, and nothing is shown.
        if (listener.selectedEmoji != null && target.url.startsWith(listener.selectedEmoji!!._id) && resource.exists()) {
            val file = resource.absolutePath
            val mim = BitmapUtils.getFileMimeType(file)
            if (mim == "image/gif") {
                val drawable = GifDrawable(activity.thisActivity.contentResolver, Uri.fromFile(resource))
                drawable.addAnimationListener { restartGif(drawable, it) }
                listener.gifDrawable = drawable
                imageView.setBackgroundCompat(listener.gifDrawable)
                listener.gifDrawable?.start()
            }
        }
    }
}
