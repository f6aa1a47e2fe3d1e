/*
 * Binds each SNSNotification to a swipeable row showing a cover thumbnail, a sentence about who
 * did what, and a time. The cover is chosen by a chain of fallbacks. The first is a file load()
 * already verified, then a local path stored in the cover field, then a default icon for an empty
 * cover. After that it queues a download when the media entity is known, then uses any matching
 * file already in the picture directory, and finally the cover of the local draft. Rows share
 * mediaCache, downloadedFileIds, draftMap, pendingDownloads and placeholderDrawable with the
 * activity. Every bind ends with activity.startDownload, which sends the queued tasks out in one
 * delayed batch. A swipe action deletes the notification from the database and then from the list.
 */
package com.jalvifen.zenvafen3.ui

import com.bumptech.glide.request.transition.Transition
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.coorchice.library.gifdecoder.GifDrawable
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys.SnsNotificationColumns
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.SNSNotification
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.isNonEmptyFile
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.getFileMimeType
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.SwipeMenuBinder

import java.io.File
import java.util.Date

import com.bumptech.glide.request.target.CustomViewTarget

class NotificationAdapter(private val activity: SNSNotificationsActivity) : BaseQuickAdapter<SNSNotification, BaseViewHolder>(R.layout.item_notification) {

    /**
     * Each of the three overridden callbacks that receive a drawable (l, m and a) sets d.drawable
     * to that drawable; e does nothing.
     */
    class SuperTextDrawableTarget(view: SuperTextView) : CustomViewTarget<SuperTextView, Drawable>(view) {
        override fun onResourceCleared(errorDrawable: Drawable?) {
            view.drawable = errorDrawable
        }
        override fun onResourceLoading(placeholder: Drawable?) {
            view.drawable = placeholder
        }
        override fun onLoadFailed(result: Drawable?) = Unit
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            view.drawable = resource
        }
    }

    /**
     * The text is chosen by target, with operate 1 choosing the first string of each pair. For
     * example, target 2 with operate 1 gives tip7 filled with the user's name. target 0 with
     * operate -1 gives tip9, which has no name. An unknown target gives an empty string. The name
     * falls back through getDefaultNickName when no ImUser is found.
     */
    private fun getNotificationText(notification: SNSNotification): String {
        val user = TimSdk.getImUser(notification.operateUserId, true)
        val name = ImUser.getDefaultNickName(notification.operateUserId, user?.NickName)
        val isAdd = notification.operate == 1
        return when (notification.target) {
            0 -> {
                if (notification.operate == -1) {
                    activity.getString(R.string.sns_msg_notification_tip9)
                } else {
                    activity.getString(if (isAdd) R.string.sns_msg_notification_tip3 else R.string.sns_msg_notification_tip5, name)
                }
            }
            1 -> activity.getString(if (isAdd) R.string.sns_msg_notification_tip6 else R.string.sns_msg_notification_tip4, name)
            2 -> activity.getString(if (isAdd) R.string.sns_msg_notification_tip7 else R.string.sns_msg_notification_tip8, name)
            3 -> activity.getString(if (isAdd) R.string.sns_msg_notification_tip1 else R.string.sns_msg_notification_tip2, name)
            else -> ""
        }
    }

    // Wraps the item view in a swipe menu; the menu's root view becomes the holder's view.
    override fun createBaseViewHolder(itemView: View): BaseViewHolder {
        // The original layout params are saved before wrapping and then moved onto the swipe
        // menu's root view, so the row keeps its size.
        val layoutParams = itemView.layoutParams
        itemView.isClickable = true
        val binder = SwipeMenuBinder().bind(itemView).inflate()
        binder?.swipeMenu?.isIos = true
        binder?.setItemVisible(R.id.right_menu_2, false)
        binder?.rootView?.layoutParams = layoutParams
        return super.createBaseViewHolder(binder?.rootView ?: itemView).also {
            // Registers btn_info for child clicks, so taps reach the item-child listener set in
            // the activity.
            addChildClickViewIds(R.id.btn_info)
            it.getView<TextView>(R.id.tv_tick).setPressedTextColor(-11442833, -6049094)
            it.getView<TextView>(R.id.tv_time).setPressedTextColor(-11442833, -6049094)
        }
    }

    /**
     * Loaded lazily on first use and then shared by every row.
     */
    private var defaultIcon: Drawable? = null

    override fun convert(holder: BaseViewHolder, item: SNSNotification) {
        holder.getView<MySuperTextView>(R.id.iv_post_icon).also { iv ->
            iv.tag = null
            if (activity.downloadedFileIds.contains(item.snsCover)) {
                val mediaEntity = activity.mediaCache[item.snsCover]
                val dirFile = File(TimSdk.getFileStoreHandlerValue().getDir(TMessageType.Picture))
                if (!dirFile.exists()) {
                    dirFile.mkdirs()
                }
                if (mediaEntity != null) {
                    val mime = mediaEntity.getMediaContentParamValue("MineType")
                    // The file name follows the fileId.mime pattern, which load() also checks and
                    // the download task writes.
                    val file = File(dirFile, "${item.snsCover}.$mime")
                    loadIcon(iv, file.absolutePath, mime == "gif")
                } else {
                    var targetFile: File? = null
                    try {
                        // listFiles can return null; a null or empty result leaves targetFile
                        // null, and the row falls back to the plain colour.
                        val files = dirFile.listFiles { file: File -> file.name.contains(item.snsCover) }
                        if (!files.isNullOrEmpty()) {
                            targetFile = files[0]
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (targetFile != null && targetFile.absolutePath.isNonEmptyFile()) {
                        val isGif = "image/gif".equals(getFileMimeType(targetFile.absolutePath), ignoreCase = true)
                        loadIcon(iv, targetFile.absolutePath, isGif)
                    } else {
                        iv.solid = -0x130e0c
                        iv.drawable = null
                    }
                }
            } else {
                val snsCoverFile = item.snsCover
                // A cover containing "/" is treated as a local path and shown only if that file
                // exists and is not empty. Otherwise it falls through to the last branch.
                if (snsCoverFile.contains("/") && snsCoverFile.isNonEmptyFile()) {
                    iv.solid = 0  // 清除背景色
                    val isGif = "image/gif".equals(getFileMimeType(snsCoverFile), ignoreCase = true)
                    loadIcon(iv, snsCoverFile, isGif)
                } else if (snsCoverFile.isEmpty()) {
                    if (defaultIcon == null) {
                        defaultIcon = ContextCompat.getDrawable(iv.context, R.drawable.bg_image_15x15)
                    }
                    iv.solid = 0  // 清除背景色
                    iv.drawable = defaultIcon
                } else {
                    // The row is reset first because holders are recycled; otherwise an earlier
                    // row's image would stay visible while the download is pending.
                    iv.solid = -0x130e0c
                    iv.drawable = null

                    val mediaEntity = activity.mediaCache[snsCoverFile]
                    val dirFile = File(TimSdk.getFileStoreHandlerValue().getDir(TMessageType.Picture))
                    if (!dirFile.exists()) {
                        dirFile.mkdirs()
                    }
                    if (mediaEntity != null) {
                        // 下载媒体文件
                        val mime = mediaEntity.getMediaContentParamValue("MineType")
                        val md5 = mediaEntity.getMediaContentParamValue("FileMd5")
                        val size = mediaEntity.getMediaContentParamValue("FileSize").toLong()
                        // 加入批量下载队列
                        DownloadManager.DownloadTask2("${Constant.DownloadFile_Base_URL}$snsCoverFile", dirFile.absolutePath, snsCoverFile, "${snsCoverFile}.$mime").also { downloadTask ->
                            AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)?.let { cookie ->
                                if (cookie.isNotEmpty()) {
                                    downloadTask.addHeader("Cookie", cookie)
                                }
                            }
                            // The status object carries the post id, the comment id, the file id,
                            // the MD5 and the size to the download listener.
                            downloadTask.tag = SNSBoardAdapter.MediaFileDownloadStatus(item.snsId, item.commentId, downloadTask.fileId, md5, size)
                            activity.pendingDownloads.add(downloadTask)
                        }
                    } else {
                        var targetFile: File? = null
                        try {
                            val files = dirFile.listFiles { file: File -> file.name.contains(item.snsCover) }
                            if (!files.isNullOrEmpty()) {
                                targetFile = files[0]
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if (targetFile != null) {
                            if (targetFile.absolutePath.isNonEmptyFile()) {
                                val isGif = "image/gif".equals(getFileMimeType(targetFile.absolutePath), ignoreCase = true)
                                loadIcon(iv, targetFile.absolutePath, isGif)
                            } else {
                                // An empty file, or no file at all, falls back to the draft cover;
                                // that cover stays the plain colour unless a draft exists.
                                showDraftCover(iv, item)
                            }
                        } else {
                            showDraftCover(iv, item)
                        }
                    }
                }
            }
        }
        holder.getView<TextView>(R.id.tv_tick).text = getNotificationText(item)
        holder.getView<TextView>(R.id.tv_time).text = activity.formatMessageTime(Date(item.time))

        SwipeMenuBinder.fromView(holder.itemView)?.apply {
            setItemClickListener(R.id.right_menu_1) { menuView ->
                if (holder.adapterPosition == -1) {
                    return@setItemClickListener
                }
                // The tap is dropped when tryLock on the menu view returns true.
                if (menuView.tryLock()) {
                    return@setItemClickListener
                }
                activity.showProgressBarDefaults()
                // The delete runs as a TimSdk task, and the unread flag is cleared whatever the
                // result. Back on the main thread, a successful delete removes the row; a failed
                // one only closes the swipe menu.
                TimSdk.executeTask(true) {
                    val deleteSuccessful = IMDatabaseHelper.deleteRecord(SnsNotificationColumns.SnsNotificationTable, item)
                    SNSManager.notifySNSNotificationCountChanged(false)
                    Schedulers.main.execute {
                        activity.dismissLoading()
                        if (deleteSuccessful) {
                            this@NotificationAdapter.remove(item)
                        } else {
                            swipeMenu?.quickClose()
                        }
                    }
                }
            }
        }
        // Because startDownload debounces, calling it on every bind still starts one batch after
        // scrolling settles.
        activity.startDownload()
    }

    // Shows the cover of an unsent moment from its local draft, if there is one.
    private fun showDraftCover(iv: MySuperTextView, notification: SNSNotification) {
        iv.solid = -0x130e0c
        iv.drawable = null
        if (notification.target == 0 && notification.operate == -1) {
            val draft = activity.draftMap[notification.snsId]
            if (draft != null) {
                val filePath = draft.imgMediaList.run {
                    val ret = if (this.isNotEmpty()) {
                        var ret: String? = null
                        for (image in this) {
                            if (image.filePath.isNonEmptyFile()) {
                                ret = image.filePath
                                break
                            } else if (image.md5.isNotEmpty()) {
                                val imgPath = SNSDraftManager.getMediaFile(draft.id, image.md5).absolutePath
                                if (imgPath.isNonEmptyFile()) {
                                    ret = imgPath
                                    break
                                }
                            }
                        }
                        ret
                    } else null

                    // A null result becomes an empty string, so the caller needs only one
                    // isNotEmpty check.
                    when {
                        ret.isNullOrEmpty() -> ""
                        else -> ret
                    }
                }

                if (filePath.isNotEmpty()) {
                    val isGif = "image/gif".equals(getFileMimeType(filePath), ignoreCase = true)
                    loadIcon(iv, filePath, isGif)
                } else if (draft.recordMedia != null) {
                    if (defaultIcon == null) {
                        defaultIcon = ContextCompat.getDrawable(iv.context, R.drawable.bg_image_15x15)
                    }
                    iv.solid = 0  // 清除背景色
                    iv.drawable = defaultIcon
                }
            }
        }
    }

    /**
     * Images are sized from the view's layout width, with the same value passed for both
     * dimensions. GIFs are decoded on the io scheduler and set on the main thread. Other images go
     * through the GlideProvider call chain with the path, the size and placeholderDrawable, ending
     * in a SuperTextDrawableTarget.
     */
    private fun loadIcon(iv: SuperTextView, filePath: String, isGif: Boolean) {
        val newSize = iv.layoutParams.width
        iv.tag = filePath
        if (isGif) {
            Schedulers.io.execute {
                var gifDrawable: Drawable? = null
                try {
                    gifDrawable = GifDrawable.createDrawable(filePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Posting from the finally block means the view is always updated, falling
                    // back to the placeholder when decoding threw or returned null.
                    Schedulers.main.execute {
                        if (iv.tag == filePath) {
                            iv.drawable = gifDrawable ?: activity.placeholderDrawable
                        }
                    }
                }
            }
        } else {
            val target = SuperTextDrawableTarget(iv)
            GlideProvider.withView(iv).load(filePath).override(newSize, newSize).placeholder(activity.placeholderDrawable).into(target)
        }
    }
}
