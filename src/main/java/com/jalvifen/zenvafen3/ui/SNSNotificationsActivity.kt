/*
 * Shows the list of SNS notifications read from the local database and reloads it whenever SNS
 * push events arrive. On create it sets up the list and its click handling, fills draftMap from
 * the saved drafts, registers pushListener and starts the first load. onDestroy unregisters
 * pushListener. load queries the notifications and looks up each cover's media entity into
 * mediaCache. It also records in downloadedFileIds the covers whose file on disk matches the
 * stored size and MD5, then hands the list to the adapter on the main thread. NotificationAdapter
 * reads this shared state while binding rows and queues downloads in pendingDownloads, which
 * startDownload sends out in batches. helper uses what codes 1, 2 and 3 for the
 * download batch, the click debounce and the reload debounce.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.LruCache

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.SnsListener
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.DaoKeys.SnsMediaColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsNotificationColumns
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.fileMd5
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.entity.SnsDraft
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout

import java.io.File

/**
 * Most recording and playback callbacks inherited from BaseSNSActivity have no work to do on this
 * screen and are empty overrides.
 */
class SNSNotificationsActivity : BaseSNSActivity(), EasyRefreshLayout.EasyEvent {

    private val adapter = NotificationAdapter(this)
    /**
     * Filled by NotificationAdapter.convert and drained by startDownload, so it only holds tasks
     * queued since the last batch started.
     */
    internal val pendingDownloads: MutableList<DownloadManager.DownloadTask2> = mutableListOf()
    /**
     * Keyed by a notification's snsCover file id; load only queries covers not already present, so
     * while an entry stays cached its cover is looked up once.
     */
    internal val mediaCache = LruCache<String, SNSMediaEntity>(100)
    /**
     * Keyed by draft id; showDraftCover looks drafts up by a notification's snsId.
     */
    internal val draftMap: MutableMap<String, SnsDraft> = mutableMapOf()
    /**
     * Shared by loadIcon as the Glide placeholder and as the fallback when a GIF cannot be
     * decoded.
     */
    internal val placeholderDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(-0x130e0c)
    }

    /**
     * Called after every row bind. Removing message 1 before scheduling collapses binds that come
     * within 300 ms into one batch. For example, binding ten rows queues ten tasks, and all ten
     * start together 300 ms after the last bind.
     */
    fun startDownload() {
        if (pendingDownloads.isNotEmpty()) {
            helper.apply {
                removeMessages(1)
                sendTaskDelayed(1, 300L) {
                    val downloadListener = downloadTaskCallback
                    if (downloadListener is InnerClassHelper.InnerClassTarget<*>) {
                        downloadListener.notifyNeedCheck()
                    }
                    // The queue is copied into an array before it is cleared, so the tasks handed
                    // over are not affected by the clear that follows.
                    DownloadManager.startTasksWithListener(pendingDownloads.toTypedArray(), listener = downloadListener)
                    pendingDownloads.clear()
                }
            }
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.str_notification)
    }

    override fun loadViewAndDataAfterOnCreate(bundle: Bundle?) {
        setContentView(R.layout.fragment_recycler_view)
        setupToolbar()
        // Pull-to-refresh and load-more are both disabled, so the list changes only through load.
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).apply {
            setEnablePullToRefresh(false)
            setLoadMoreModel(LoadModel.NONE)
        }
        findViewById<RecyclerView>(R.id.mRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@SNSNotificationsActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = this@SNSNotificationsActivity.adapter
        }
        this.adapter.setOnItemChildClickListener { _, view, pos ->
            if (helper.hasMessages(2)) {
                return@setOnItemChildClickListener
            }
            adapter.getItemOrNull(pos)?.let { notification ->
                if (notification.snsPubUser.isEmpty() || (notification.target == 0 && notification.operate == 0)) {
                    if (notification.snsPubUser.isEmpty()) {
                        mqttLogger.error(TAG, "snsPubUser不存在 无法点击通知：$notification")
                    }
                    if (!notification.isRead) {
                        // The in-memory isRead flag and the global unread flag change only when
                        // the database update reports success.
                        IMDaoHelper.markSNSNotificationHasRead(true, notification._id) { success ->
                            if (success == true) {
                                notification.isRead = true
                                SNSManager.notifySNSNotificationCountChanged(false)
                            }
                        }
                    }
                } else {
                    helper.sendEmptyMessageDelayed(2, 1000)
                    startActivityWith(SNSListActivity::class.java) {
                        putExtra("KEY_SNS_PubUser", notification.snsPubUser)
                        putExtra("KEY_SNS_ID", notification.snsId)
                        // target 0 with operate -1 is the same pair that NotificationAdapter uses
                        // to look up a draft cover.
                        putExtra("KEY_Is_UNSENT_SNS", notification.target == 0 && notification.operate == -1)
                    }
                }
            }
        }
        // Drafts are put into the map before the first load starts, so rows that refer to unsent
        // posts can find them.
        SNSDraftManager.getDraftsForCurrentUser().let { draftList ->
            if (draftList.isNotEmpty()) {
                draftList.forEach { draftMap[it.id] = it }
            }
        }
        ZenvaFenApplication.getInstance().addSNSPushListener(pushListener)
        // First load: newest first, up to 50 rows, with no excluded id.
        load(isLastNew = true, isBefore = false, time = 0, pageSize = 50, excludeId = -1)
    }

    override fun onLoadMore() {
    }

    override fun onRefreshing() {
    }

    override fun onDestroy() {
        ZenvaFenApplication.getInstance().removeSNSPushListener(pushListener)
        super.onDestroy()
    }

    private fun load(isLastNew: Boolean, isBefore: Boolean, time: Long, pageSize: Int, excludeId: Int) {
        // An extra filter clause is added only when excludeId is positive; otherwise an empty
        // string is passed.
        IMDaoHelper.querySNSNotificationList(true, isLastNew, isBefore, time, pageSize, if (excludeId > 0) "${SnsNotificationColumns.SnsNotificationTable.columnIdField} <> $excludeId" else "") { result ->
            val notificationList = result.orEmpty()
            val snsMediaTable = SnsMediaColumns.SnsMediaTable
            notificationList.forEach { notification ->
                if (notification.snsCover.isNotEmpty() && mediaCache[notification.snsCover] == null) {
                    val whereClauseColumns = "WHERE ${snsMediaTable.columnFileIdField} = ? LIMIT 1 OFFSET 0"
                    // The row mapper handles only the type column. It converts the stored value to
                    // TMessageType and returns true. For every other column it returns false. If
                    // the conversion fails, the error is logged and the entity keeps whatever type
                    // it already had.
                    IMDatabaseHelper.queryWithSafeArgs(snsMediaTable, SNSMediaEntity::class.java, "", whereClauseColumns, arrayOf(notification.snsCover)) { entity, column, cursor ->
                        if (column == snsMediaTable.columnTypeField) {
                            val typeColumn = cursor.getString(cursor.getColumnIndex(column.getPrimaryColumn()))
                            try {
                                entity.Type = (column as DaoKeys.ColumnField<Any?, Any?>).fromDbValue(typeColumn) as TMessageType
                            } catch (e: Exception) {
                                TimSdkLog.logger.error(msg = "querySNSCommentMediaList() Type = $typeColumn", throwable = e)
                            }
                            true
                        } else {
                            false
                        }
                    }.let { mediaList ->
                        (if (mediaList.isEmpty()) null else mediaList[0]).let { mediaEntity ->
                            if (mediaEntity != null) {
                                mediaEntity.parseMediaContent()
                                val mime = mediaEntity.getMediaContentParamValue("MineType")
                                val size = mediaEntity.getMediaContentParamValue("FileSize").toLong()
                                val md5 = mediaEntity.getMediaContentParamValue("FileMd5")
                                val file = File(TimSdk.getFileStoreHandlerValue().getDir(mediaEntity.Type), "${mediaEntity.fileId}.$mime")
                                // A cover counts as downloaded only when both its length and its
                                // MD5 match. A partial file, for example 10,000 bytes on disk
                                // against a FileSize of 20,000, stays out of downloadedFileIds, so
                                // the adapter queues the download again.
                                if (size == file.length() && md5.equals(file.fileMd5(), ignoreCase = true)) {
                                    downloadedFileIds.add(mediaEntity.fileId)
                                }
                                // The entity is cached even when its file is missing, because the
                                // adapter builds the download task from its MIME type, size and
                                // MD5.
                                mediaCache.put(notification.snsCover, mediaEntity)
                            }
                        }
                    }
                }
            }
            Schedulers.main.execute {
                // A newest-first load or a load that is not paging backwards replaces the whole
                // list. Only a load of older entries with isLastNew false appends.
                if (isLastNew || !isBefore) {
                    adapter.setList(notificationList)
                } else {
                    adapter.addData(notificationList)
                }
            }
        }
    }

    private val pushListener = object : SnsListener() {
        // Message 3 debounces bursts of push events into one reload, one second after the last
        // event. The page size keeps the rows already shown: with 73 rows it reloads 73, and with
        // an empty list it reloads 50.
        private fun scheduleReload() {
            helper.apply {
                removeMessages(3)
                sendTaskDelayed(3, 1000L) {
                    load(
                        true,
                        false,
                        0,
                        if (adapter.itemCount == 0) 50 else adapter.itemCount,
                        -1
                    )
                }
            }
        }

        override fun onDashBoardUpdated(fromUser: String, snsDashBoard: SNSDashBoard) {
            scheduleReload()
        }

        override fun onCommentUpdated(
            fromUser: String,
            snsDashBoard: SNSDashBoard,
            isMain: Boolean,
            newId: String
        ) = scheduleReload()

        override fun onReplyUpdated(
            fromUser: String,
            snsDashBoard: SNSDashBoard,
            isMainQuote: Boolean,
            newId: String
        ) = scheduleReload()

        override fun onLikeChanged(fromUser: String, snsId: String) = scheduleReload()

        override fun onCommentAdded(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) = scheduleReload()

        override fun onCommentDeleted(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) = scheduleReload()
    }

    override fun onDownloadTaskComplete(downloadState: SNSBoardAdapter.MediaFileDownloadStatus) {
    }

    override fun onMediaPlayRequest(snsId: String, commentId: String, toUser: String) {
    }
    override fun onSecondTick(secondCount: Int) {
    }
    override fun getOutputPath(): String {
        return ""
    }
    override fun onRecordStart() {
    }
    override fun onRecordFinished(tempPath: String?, totalSecond: Long, duration: Long) {
    }
    override fun onRecordCancel() {
    }
    fun onRecordError() {
    }
}
