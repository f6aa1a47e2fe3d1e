/*
 * Keeps SNS posts that could not be published as drafts, stored through AppConfig either as the
 * single current-user draft or in a newest-first unsent list. Saving runs on the IO pool: it
 * validates the voice and image media, copies each file into a cache folder named by the draft id
 * (files named by md5), then records the draft and, for failed posts, a notification. Deleting
 * reverses this by removing the stored entry, media outside the SDK voice and picture stores, the
 * cache folder and the notification rows. A separate LRU cache keyed "snsId@property" holds draft
 * property strings, and all state lives in the companion object.
 */
package com.jalvifen.zenvafen3.business

import android.util.LruCache
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.adjustToSystemTime
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.isNonEmptyFile
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.SnsDraft
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.StorageUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * SNS 草稿管理器
 *
 * 草稿是针对本人发的、未发送成功的 SNS 内容。
 * 草稿 ID 由 UUID 加上日期组成，草稿的媒体文件复制到以草稿 ID 命名的缓存目录中。
 */
class SNSDraftManager {
    companion object {
        private const val TAG = "SNSDraftManager"
        
        // 草稿属性值的内存缓存，key 为 "snsId@属性名"
        private val draftCache = LruCache<String, String>(50)

        // 添加格式化对象，避免重复创建
        private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        
        // 草稿文件存储目录
        private lateinit var draftDir: File
        
        // 草稿媒体文件缓存目录
        private var mediaCacheDir : File?= null

        /**
         * 获取当前用户所有未发送的 SNS 草稿，按时间降序排列。
         */
        fun getDraftsForCurrentUser(): MutableList<SnsDraft> {
            // When the SDK has no user id, the id is rebuilt as "U_" plus the login name, which is
            // the same form saveDraftInBackground stores as the owner.
            var userId = TimSdk.getUserId() ?: ""
            if(userId.isEmpty()){
                userId = "U_${AppConfig.getCurrentUser()?.LoginName}"
            }
            
            var drafts = mutableListOf<SnsDraft>()
            // Ids of two characters or fewer are rejected; an empty login name gives "U_", which
            // has length 2, so the result is an empty list.
            if (userId.length > 2) {
                val keyList = AppConfig.getList(AppConfig.ConfigKey.snsUnSentDraftList,
                    SnsDraft::class.java)
                keyList?.forEach {
                    if (it.userId == userId)
                        drafts.add(it)
                }
                if(drafts.isNotEmpty()) {
                    // compareByTimeDesc puts larger times first, so a draft at time 200 sorts
                    // before one at time 100.
                    drafts = drafts.sortedWith(::compareByTimeDesc).toMutableList()
                }
            }
            return drafts
        }

        /**
         * The directory is resolved only once, under the app cache directory; later calls return
         * at once even if the folder was deleted in the meantime.
         */
        private fun ensureMediaCacheDir() {
            if(mediaCacheDir == null) {
                val context = TimSdk.context ?: AppConfig.getAppContext()
                mediaCacheDir = File(context.cacheDir, "SNSDraftMediaFileCache")
                mediaCacheDir?.let {
                    if (!it.exists()) it.mkdirs()
                }
            }
        }
        
        /**
         * 获取当前用户的草稿
         */
        fun getCurrentUserDraft(): SnsDraft? {
            // Only one draft is stored under this key, whoever owns it, so it is returned only
            // when its userId matches the resolved current user.
            val snsDraft: SnsDraft? = AppConfig.get(AppConfig.ConfigKey.snsDraft, SnsDraft::class.java)
            var userId = TimSdk.getUserId() ?: ""
            if(userId.isEmpty()){
                userId = "U_${AppConfig.getCurrentUser()?.LoginName}"
            }
            return if(userId.length > 2) {
                if(snsDraft?.userId == userId) snsDraft else null
            } else {
                null
            }
        }

        /**
         * 删除指定的 SNS 草稿
         * 
         * 同时删除草稿的媒体文件、草稿的缓存目录以及对应的通知记录。
         * 
         * @param snsDraftId SNS 草稿ID
         * @param withIncompleteSNSDraft 是否同时删除当前用户的草稿
         */
        fun deleteSNSDraft(snsDraftId: String, withIncompleteSNSDraft: Boolean = true) {
            LogUtil.i(TAG, "deleteSNSDraft snsDraftId $snsDraftId withIncompleteSNSDraft $withIncompleteSNSDraft")
            ensureMediaCacheDir()

            // The stored draft is read before its key is cleared, so its media can still be
            // deleted below; when the flag is false, only the unsent list is searched.
            var snsDraft = if(withIncompleteSNSDraft) {
                AppConfig.get(AppConfig.ConfigKey.snsDraft, SnsDraft::class.java)
            } else {
                null
            }
            if(withIncompleteSNSDraft) {
                AppConfig.put(AppConfig.ConfigKey.snsDraft, null)
            }
            val snsUnSentDraftList = AppConfig.getList(AppConfig.ConfigKey.snsUnSentDraftList, SnsDraft::class.java)
            snsUnSentDraftList?.let {
                if (it.isNotEmpty()) {
                    var removed = false
                    for(item in it) {
                        if(item.id == snsDraftId) {
                            // The break that follows the removal stops the loop before the list's
                            // iterator advances again after the change.
                            it.remove(item)
                            // A match in the unsent list takes the place of the current-user draft
                            // as the one whose files get deleted.
                            snsDraft = item
                            removed = true
                            break
                        }
                    }
                    if (removed) {
                        // The list was changed in place, so it is persisted only when an item was
                        // actually removed.
                        AppConfig.persist(AppConfig.ConfigKey.snsUnSentDraftList)
                    }
                }
            }
            snsDraft?.let {
                // Media stored directly in the SDK voice or picture directory are left in place;
                // any other source file of the draft is deleted.
                val voiceFilePath = File(TimSdk.getFileStoreHandler().getFilePath(TMessageType.Voice)).absolutePath
                val imageFilePath = File(TimSdk.getFileStoreHandler().getFilePath(TMessageType.Picture)).absolutePath

                it.recordMedia?.let { media ->
                    val file = File(media.filePath)
                    if(voiceFilePath != file.parent) {
                        LogUtil.i(TAG, "deleteSNSDraft snsDraftId $snsDraftId delete record: ${file.absolutePath}")
                        file.delete()
                    }
                }
                it.imgMediaList.forEach { media ->
                    val file = File(media.filePath)
                    if(imageFilePath != file.parent) {
                        LogUtil.i(TAG, "deleteSNSDraft snsDraftId $snsDraftId delete image: ${file.absolutePath}")
                        file.delete()
                    }
                }
            }
            // The cache folder and notification rows are removed even when no draft record
            // matched, so an unknown id still clears them.
            val mediaCacheDir = File(mediaCacheDir!!, snsDraftId)
            LogUtil.i(TAG, "deleteSNSDraft snsDraftId $snsDraftId delete cache dir: ${mediaCacheDir.absolutePath}")
            mediaCacheDir.deleteRecursively()
            IMDaoHelper.deleteSNSNotification(snsDraftId, false)
            // Besides the DAO call, rows whose id column equals the draft id are deleted directly
            // from the notification table.
            DaoKeys.SnsNotificationColumns.let {
                IMDatabaseHelper.deleteWhere(it, null, "") {
                    arrayListOf("${it.getPrimaryColumn()} = ?", snsDraftId)
                }
            }
            SNSManager.notifySNSNotificationCountChanged(false)
        }

        /**
         * Returns the path <cache>/<draftId>/<md5>, the same layout copyMediaToDraftDir writes;
         * the file itself may not exist.
         */
        fun getMediaFile(snsDraftId: String, fileMd5:String): File {
            ensureMediaCacheDir()
            return File(File(mediaCacheDir!!, snsDraftId), fileMd5)
        }

        /**
         * 获取草稿文件目录，如果不存在则创建
         */
        fun ensureDraftDir(): File {
            // The directory is resolved once, and `!!` throws if StorageUtils returns null; mkdirs
            // runs on every call, so a deleted folder is recreated.
            if(!this::draftDir.isInitialized) {
                val context = TimSdk.context ?: AppConfig.getAppContext()
                draftDir = StorageUtils.getNamedDir(context, "SnsDraft")!!
            }
            if (!draftDir.exists()) {
                draftDir.mkdirs()
            }
            return draftDir
        }

        /**
         * 将 SNS 内容保存为草稿：发送失败时加入未发送列表，否则保存为当前用户的草稿
         */
        fun saveToSNSDraft(isFromPostFail: Boolean, snsContent: SNSEntity,  recordMedia: SNSMediaEntity?, callback: ((success:Boolean, draft: SnsDraft?) -> Unit)?) {
            // 主动调用一次，确保初始化
            ensureMediaCacheDir()
            // The callback is invoked on the IO executor thread, not on the main thread.
            ThreadPools.ioExecutor.execute {
                // 可直接执行的逻辑（无需 UI）
                saveDraftInBackground(recordMedia, snsContent, isFromPostFail, callback)
            }
        }

        private fun saveDraftInBackground(recordMedia: SNSMediaEntity?, snsContent: SNSEntity, isFromPostFail: Boolean, callback: ((success: Boolean, draft: SnsDraft?) -> Unit)?) {
            // An empty md5 after check() makes the voice record unusable; it is dropped, but the
            // draft can still be saved from images.
            val mediaRecord = recordMedia?.let{
                val media = SnsDraft.Media(it.localFilePath, it.content).check()
                if (media.md5.isEmpty()) {
                    LogUtil.notice(
                        TAG,
                        "saveToSNSDraft can not save recordMedia: localFilePath ${it.localFilePath} content ${it.content}"
                    )
                    null
                } else {
                    media
                }
            }

            val imgMediaRecordList = mutableListOf<SnsDraft.Media>()
            val date = Date().adjustToSystemTime()
            // The id has the form "<random uuid>_<14 digits>", so it is unique and also carries
            // the save time.
            val snsDraftId = UUID.randomUUID().toString() + "_" + synchronized(dateFormat) { dateFormat.format(date) }
            // The image list is passed by reference and filled afterwards, so the draft sees the
            // images added by the loop below; the owner is always "U_" plus the login name.
            val snsDraft = SnsDraft(
                    snsDraftId,
                    "U_" + AppConfig.getCurrentUser()?.LoginName,
                    snsContent.Content,
                    date.time,
                    snsContent.Allow_Uid_List,
                    mediaRecord,
                    imgMediaRecordList
            )

            for (mediaContent in snsContent.Media_List) {
                // Only picture media are kept; other media types in the post are ignored.
                if (mediaContent.Type === TMessageType.Picture) {

                    val imgMediaRecord = SnsDraft.Media(mediaContent.localFilePath, mediaContent.content).check()
                    if(imgMediaRecord.md5.isNotEmpty()) {
                        imgMediaRecordList.add(imgMediaRecord)
                    } else {
                        LogUtil.notice(
                            TAG,
                            "saveToSNSDraft can not save ImageMedia: localFilePath ${mediaContent.localFilePath} content ${mediaContent.content}"
                        )
                    }
                }
            }

            // A post with neither a usable voice record nor an image is never saved; text-only
            // content reports failure.
            if (mediaRecord == null && imgMediaRecordList.isEmpty()) {
                LogUtil.d(TAG, "saveToSNSDraft fail: isFromPostFail $isFromPostFail snsContent ${snsContent.Content}")
                callback?.invoke(false, null)
                return
            }
            // Copies happen before anything is recorded, so if copyTo throws, the exception leaves
            // the task and neither the draft nor the callback follows.
            mediaRecord?.let {
                copyMediaToDraftDir(snsDraftId, it)
            }
            imgMediaRecordList.forEach {
                copyMediaToDraftDir(snsDraftId, it)
            }

            if (isFromPostFail) {
                val key = AppConfig.ConfigKey.snsUnSentDraftList
                // 发送失败：加入未发送列表
                val snsSentFailDraftList = AppConfig.getList(key, SnsDraft::class.java) ?: mutableListOf()
                // Both branches put the new draft first, so the list stays newest-first.
                if (snsSentFailDraftList.isEmpty()) {
                    snsSentFailDraftList.add(snsDraft)
                } else {
                    snsSentFailDraftList.add(0, snsDraft)
                }
                AppConfig.put(key, snsSentFailDraftList)
                val draftNotification = snsDraft.toSNSNotification()
                // Notification data is refreshed only when the DAO reports that the save
                // succeeded.
                IMDaoHelper.saveData(draftNotification, false) {
                    if(it == true) SNSManager.notifySNSNotificationCountChanged(false)
                }
            } else {
                // 当前用户草稿（仅保留一条）
                val userDraft = getCurrentUserDraft()
                // Only one current draft is kept: the old one's files, cache folder and
                // notifications are removed, and its stored key is overwritten on the next line.
                userDraft?.let{
                    deleteSNSDraft(it.id, false)
                }
                AppConfig.put(AppConfig.ConfigKey.snsDraft, snsDraft)
            }

            callback?.invoke(true, snsDraft)
        }

        /**
         * Relies on saveToSNSDraft having set mediaCacheDir; because files are named by md5,
         * identical media within one draft share one file.
         */
        private fun copyMediaToDraftDir(snsDraftId: String, record: SnsDraft.Media) {
            val mediaDraftDir = File(mediaCacheDir!!, snsDraftId)
            if(!mediaDraftDir.exists()) {
                mediaDraftDir.mkdirs()
            }
            val dstFile = File(mediaDraftDir, record.md5)
            val srcFile = File(record.filePath)
            // Comparing canonical paths skips copying a file onto itself, for example when the
            // source already sits in this draft's cache folder.
            if (dstFile.canonicalPath != srcFile.canonicalPath) {
                srcFile.copyTo(dstFile, overwrite = true)
            }
        }

        /**
         * 时间日期降序比较器：按时间降序（新的在前）
         */
        private fun compareByTimeDesc(snsDraft1: SnsDraft, snsDraft2: SnsDraft): Int {
            // 比较 snsDraft2 与 snsDraft1 的时间实现降序
            return snsDraft2.time.compareTo(snsDraft1.time)
        }

        /**
         * 更新草稿的内存缓存
         * 
         * [value] 为空时删除对应的缓存，否则写入缓存。
         * 
         * @param snsId 草稿对应的 SNS ID
         * @param propertyName 属性名
         * @param value 属性对应的草稿内容数据
         */
        fun updateDraftCache(snsId: String, propertyName: String?, value:String?) {
            // An empty value deletes and a non-empty one stores; a null or empty property name
            // maps to the key "snsId@".
            if(value.isNullOrEmpty()) {
                if (draftCache.size() > 0) {
                    // An empty name removes only the "snsId@" entry, a non-empty name removes one
                    // property, and a null name removes every key containing snsId as a substring,
                    // so "ab" also matches "xab@y".
                    if(propertyName == "") { // property name为空表示删除整个notification
                        draftCache.remove("$snsId@")
                    } else if(!propertyName.isNullOrEmpty()){ // 只删除对应属性
                        draftCache.remove("$snsId@$propertyName")
                    } else {
                        // Iterating over a snapshot lets entries be removed from the live cache
                        // inside the loop.
                        for(item in draftCache.snapshot().keys){
                            if(item.contains(snsId)) {
                                draftCache.remove(item)
                            }
                        }
                    }
                }
            } else {
                draftCache.put("$snsId@${if(propertyName.isNullOrEmpty()) "" else propertyName}", value)
            }
        }

        /**
         * 从内存缓存中获取缓存好的数据，没有时返回空字符串。
         * @param snsId 草稿对应的 SNS ID
         * @param propertyName 属性名
         */
        fun getCachedValue(snsId: String, propertyName: String?) = draftCache.get("$snsId@${if(propertyName.isNullOrEmpty()) "" else propertyName}") ?: ""

        /**
         * 清理不再使用的草稿媒体文件
         */
        fun clearUnusedMediaFiles() {
            // Files directly in the draft directory are kept only if their absolute path equals an
            // existing non-empty media path of a current draft; the per-draft media cache folders
            // are elsewhere and untouched.
            val draftDir = ensureDraftDir()

            // 获取所有草稿
            val allDrafts = getDraftsForCurrentUser()
            val curUserDraft = getCurrentUserDraft()
            // The current-user draft is added so that its files also count as in use.
            curUserDraft?.let{ allDrafts.add(it) }

            // 构建有效文件路径集合
            val validFilePaths = mutableSetOf<String>()

            for (draft in allDrafts) {
                draft.recordMedia?.let{ record ->
                    if(record.filePath.isNonEmptyFile()) {
                        validFilePaths.add(record.filePath)
                    }
                }

                draft.imgMediaList?.forEach {
                    if(it.filePath.isNonEmptyFile()) {
                        validFilePaths.add(it.filePath)
                    }
                }
            }

            // 遍历目录中的所有文件，删除无效的文件
            draftDir.listFiles()?.forEach { file ->
                if (file != null && !validFilePaths.contains(file.absolutePath)) {
                    // File.delete does not remove a non-empty subfolder, so only plain files and
                    // empty folders go.
                    file.delete()
                }
            }
        }
    }
}
