/*
 * Listens to a DownloadManager task for an image message and turns its events into a state. A
 * completion becomes 7 or 5, depending on the MIME type of the downloaded file, and a retry becomes
 * 6. handleDownloadState then does one of two things: it points the message at the downloaded file
 * and shows it, or it stops any GIF and shows a grey placeholder. When the state differs from
 * position, it also persists the message and mirrors the state into the session's latest message
 * with the same msgId. All view work is posted through ThreadPools.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Looper
import android.widget.ImageView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.entity.TChatMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.ThreadPools
import kotlin.jvm.internal.Ref
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.io.File

class DownloadCallback(
    private val message: TChatMessage,
    private val position: Int,
    private val sessionRef: Ref.ObjectRef<TSession?>,
    private val isGif: Ref.BooleanRef,
    private val localFilePath: String,
    private val activity: IMShowImageActivity,
    private val imageStateView: ImageView,
    private val gifImageView: GifImageView,
    private val scaledImageView: SubsamplingScaleImageView,
    private val msgId: String
) : DownloadManager.DownloadListenerAdapter() {

    private fun handleDownloadState(
        state: Int,
        task: DownloadManager.DownloadTask2
    ) {
        if (state == 5) {
            // Only state 5 rewrites localFilePath, as downDir joined with fileName, so this is the
            // path that the viewers later receive from the message.
            message.localFilePath = File(task.downDir, task.fileName).absolutePath
            ThreadPools.execute { showDownloadedImage(isGif, localFilePath, activity, imageStateView, gifImageView, scaledImageView, message) }
        } else {
            ThreadPools.execute { stopGifAndShowPlaceholder(gifImageView, imageStateView) }
        }
        // For example, with position 5 and state 5 nothing is written. With state 6 the message is
        // saved, and a latest message with the same msgId gets state 6.
        if (state != position) {
            IMDaoHelper.save(message, Looper.myLooper() != Looper.getMainLooper())
            sessionRef.element?.latestNewMessage?.let { tempMsg ->
                if (tempMsg.msgId == msgId) {
                    tempMsg.state = state
                }
            }
        }
    }

    override fun onTaskCompleted(task: DownloadManager.DownloadTask2) {
        // 7 when the file type is unknown, 5 otherwise
        handleDownloadState(
            if (BitmapUtils.getFileMimeType(File(task.downDir, task.fileName).absolutePath) == "Unknown"
            ) 7 else 5, task)
    }

    override fun onTaskRetry(task: DownloadManager.DownloadTask2) {
        handleDownloadState(6, task)
    }

    companion object {
        private fun showDownloadedImage(isGif: Ref.BooleanRef, localFilePath: String, activity: IMShowImageActivity, imageStateView: ImageView, gifImageView: GifImageView, scaledImageView: SubsamplingScaleImageView, imgMsg: TChatMessage) {
            // The result is written into the shared BooleanRef, so whoever holds that ref sees
            // whether the file was a GIF. The type check uses the localFilePath given at
            // construction.
            isGif.element = BitmapUtils.getFileMimeType(localFilePath) == "image/gif"
            if (isGif.element) {
                IMShowImageActivity.Companion.showImageStatic(activity, imageStateView, gifImageView, scaledImageView, imgMsg.localFilePath)
            } else {
                IMShowImageActivity.Companion.showNonGifImageStatic(activity, imageStateView, gifImageView, scaledImageView, imgMsg.localFilePath)
            }
        }

        private fun stopGifAndShowPlaceholder(gifImageView: GifImageView, imageStateView: ImageView) {
            (gifImageView.drawable as? GifDrawable)?.recycle()
            imageStateView.setBackgroundResource(R.drawable.grey_rect)
        }
    }
}
