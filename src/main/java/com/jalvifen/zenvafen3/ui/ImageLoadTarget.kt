/*
 * Handles the result of fetching an image file for a chat message shown in IMShowImageActivity. On
 * failure it stops any playing GIF and shows a grey placeholder. On success it picks a state: 7
 * for an unknown file type, 5 otherwise. It copies that state to the session's latest message when
 * the ids match, stores the local path and persists the message. It then updates the views by
 * state. All view work is posted through ThreadPools instead of being done inside the callback.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.ImageView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.entity.TChatMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.ThreadPools
import kotlin.jvm.internal.Ref
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import com.bumptech.glide.request.transition.Transition
import java.io.File

class ImageLoadTarget(
    imageUrl: String,
    private val gifImageView: GifImageView,
    private val imageStateView: ImageView,
    private val sessionRef: Ref.ObjectRef<TSession?>,
    private val imgMsg: TChatMessage,
    private val msgId: String,
    private val activity: IMShowImageActivity,
    private val scaledImageView: SubsamplingScaleImageView
) : CachedFileTarget(imageUrl) {

    override fun onLoadFailed(errorDrawable: Drawable?) {
        super.onLoadFailed(errorDrawable)
        ThreadPools.execute { stopGifAndShowPlaceholder(gifImageView, imageStateView) }
    }

    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        //图片下载结束
        // 7 when the file type is unknown, 5 otherwise
        val state = if (BitmapUtils.getFileMimeType(resource.absolutePath) == "Unknown"
        ) {
            7
        } else {
            5
        }
        // Only the session's latest message with the same msgId mirrors the new state. A null
        // session or a null latest message skips this step.
        sessionRef.element?.latestNewMessage?.let { tempMsg ->
            if (tempMsg.msgId == msgId) {
                tempMsg.state = state
            }
        }
        imgMsg.state = state
        // An unknown type stores an empty path, so a message in state 7 never keeps a path to the
        // downloaded file.
        imgMsg.localFilePath = if (state == 7) "" else resource.absolutePath
        // The second argument is true when this callback runs off the main thread.
        IMDaoHelper.save(imgMsg, Looper.myLooper() != Looper.getMainLooper())
        ThreadPools.execute { showImageByState(state, gifImageView, imageStateView, activity, scaledImageView, imgMsg) }
    }

    companion object {
        private fun stopGifAndShowPlaceholder(gifImageView: GifImageView, imageStateView: ImageView) {
            (gifImageView.drawable as? GifDrawable)?.recycle()
            imageStateView.setBackgroundResource(R.drawable.grey_rect)
        }
        private fun showImageByState(state: Int, gifImageView: GifImageView, imageStateView: ImageView, activity: IMShowImageActivity, scaledImageView: SubsamplingScaleImageView, imgMsg: TChatMessage) {
            if (state != 5) {
                stopGifAndShowPlaceholder(gifImageView, imageStateView)
            } else {
                IMShowImageActivity.Companion.showImageStatic(activity, imageStateView, gifImageView, scaledImageView, imgMsg.localFilePath)
            }
        }

    }
}
