/*
 * Abstract base for social-feed screens that keeps an SNSBoardAdapter in step with voice playback
 * and media downloads, and prepares feed entries before they are shown. The player callbacks track
 * the one playing message id in lastPlayingVoiceMsgId, switch screen wake on or off, and call
 * updateBySNSMedia, which finds the board holding that media and refreshes its row. A failed
 * download goes through onDownloadTaskComplete. filterSNSCommentAndPraise trims comments and
 * praises to friends and records media already on disk in downloadedFileIds, and gradeCommentList
 * turns a flat comment list into root comments with nested replies.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSCommentEntity
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSPraiseEntity
import com.zenvafen.timsdk.fileMd5
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.widgets.ZenvafenRecordWidget
import java.io.File

abstract class BaseSNSActivity : BaseIMActivity(), ZenvafenRecordWidget.RecordCallback {

    val helper: LifecycleTaskHandler = LifecycleTaskHandler()

    /**
     * Must be assigned before any player or download callback fires, or before updateBySNSMedia or
     * onDownloadTaskComplete runs; otherwise the lateinit access throws.
     */
    lateinit var mSNSBoardAdapter: SNSBoardAdapter
    /**
     * File ids whose local copy matched the declared size and MD5 in filterSNSCommentAndPraise,
     * plus ids added by onTaskCompleted. Because it is a set, a repeated id is stored once.
     */
    val downloadedFileIds : MutableSet<String> = mutableSetOf()

    /**
     * An empty string means nothing is playing. It is set when playback starts and cleared on end
     * or pause.
     */
    var lastPlayingVoiceMsgId: String = ""

    abstract fun onMediaPlayRequest(url: String, fileName: String, fileId: String)

    /**
     * Refreshes every board whose id equals the status's snsId, and passes null as the first
     * argument to notifyMatchingItems.
     */
    open fun onDownloadTaskComplete(downloadState: SNSBoardAdapter.MediaFileDownloadStatus) {
        mSNSBoardAdapter.updateSNS(null) { snsEntity, _ ->
            snsEntity._id == downloadState.snsId
        }
    }

    val downloadTaskCallback: DownloadManager.DownloadListener2 = InnerClassHelper.createProxyInnerClassInstance(this, true, true,
        object : DownloadManager.DownloadListenerAdapter() {

        override fun onTaskFailed(task: DownloadManager.DownloadTask2) {
        }

        // Only completion has a handler. The task's tag must be a MediaFileDownloadStatus or the
        // hard cast throws. Its fileId is put into downloadedFileIds before the board is refreshed.
        override fun onTaskCompleted(task: DownloadManager.DownloadTask2) {
            val state =
                task.tag as SNSBoardAdapter.MediaFileDownloadStatus
            downloadedFileIds.add(state.fileId)
            onDownloadTaskComplete(state)

        }

        override fun onTaskRetry(task: DownloadManager.DownloadTask2) {
        }
    })

    // newest pub time first
    val dashBoardComparator = Comparator<SNSDashBoard> { o1, o2 ->
        o2.Pub_Time!!.time.compareTo(o1.Pub_Time!!.time)
    }

    val mediaPlayerCallback: MediaUtils.MediaPlayerListener = InnerClassHelper.createProxyInnerClassInstance(this, true, true,
        object : MediaUtils.MediaPlayerListener {

        override fun onMediaPlayerPrepared(uri: String, mediaTag: Any?) {

        }

        // A tag that is not a String becomes the empty id, so lastPlayingVoiceMsgId then reads as
        // nothing playing.
        override fun onMediaPlayerStarted(uri: String, mediaTag: Any?) {
            TimSdk.logMessage("onMediaPlayerStart tag $mediaTag")
            ScreenWakeManager.keepScreenOn(thisActivity)
            lastPlayingVoiceMsgId = (mediaTag as? String) ?: ""
            updateBySNSMedia(lastPlayingVoiceMsgId)
        }

        override fun onMediaPlayerEnd(uri: String, mediaTag: Any?, success: Boolean) {
            TimSdk.logMessage("onMediaPlayerEnd")

            ScreenWakeManager.makeScreenNotAlwaysOn(thisActivity, 10000)

            // The row is refreshed only when a message was recorded as playing and the tag is a
            // String. The id is cleared either way.
            val isUpdate = if (lastPlayingVoiceMsgId.isNotEmpty()) {
                val mediaId = mediaTag as? String
                if (mediaId != null) {
                    updateBySNSMedia(mediaId)
                    true
                } else {
                    false
                }
            } else {
                false
            }

            LogUtil.info(TAG,"onMediaPlayerEnd lastPlayingVoiceMsgId $lastPlayingVoiceMsgId -> null isUpdate $isUpdate")
            lastPlayingVoiceMsgId = ""
        }

        override fun onMediaPlayerPaused(uri: String, mediaTag: Any?) {
            TimSdk.logMessage("onMediaPlayerPause")
            ScreenWakeManager.makeScreenNotAlwaysOn(thisActivity, 10000)
            (mediaTag as String?)?.let {
                updateBySNSMedia(it)
            }

            LogUtil.info(TAG,"onMediaPlayerPause lastPlayingVoiceId $lastPlayingVoiceMsgId -> null")
            lastPlayingVoiceMsgId = ""

        }
    })

    /**
     * Locates the row containing mediaId and refreshes it with a payload that tells a post's own
     * media from a comment's media. The predicate lambda writes isUpdateInSNS and snsPosition as
     * it scans, and the first lambda reads them. The first lambda therefore only gives the right
     * row if notifyMatchingItems runs it after the predicate has matched.
     */
    private fun updateBySNSMedia(mediaId : String) {
        var isUpdateInSNS = false
        var snsPosition = -1
        var snsCommentPosition = -1
        mSNSBoardAdapter.updateSNS(

            {
                if (isUpdateInSNS) {
                    mSNSBoardAdapter.notifyItemChanged(
                        snsPosition,
                        "updateBySNSMediaUpdateInSNS"
                    )
                } else {
                    mSNSBoardAdapter.notifyItemChanged(
                        snsPosition,
                        "updateBySNSMediaUpdateInSNSComment"
                    )
                }
            },

            { board, pos ->
                var isMatch = false

                // The post's own media is checked first, so if a post and one of its comments hold
                // the same id, the match counts as in the post.
                for (media in board.Media_List) {
                    if (media._id == mediaId) {
                        isUpdateInSNS = true
                        isMatch = true
                        break
                    }
                }

                if (!isMatch) {
                    // Only reached when the post itself has no match. Each comment's media list is
                    // searched in turn, and the search stops at the first comment that matches.
                    for ((c_i, comment) in board.Comment_List.withIndex()) {
                        for (media in comment.Media_List) {
                            if (media._id == mediaId) {
                                isUpdateInSNS = false
                                isMatch = true
                                break
                            }
                        }
                        if (isMatch) {
                            snsPosition = pos
                            snsCommentPosition = c_i
                            break
                        }
                    }
                } else {
                    snsPosition = pos
                }

                return@updateSNS isMatch

            }
        )

    }


    /**
     * Replaces the post's comments with those whose authors pass SNSManager.isFriend, and cuts
     * praises on both the post and each kept comment to friends. Media files are checked only for
     * kept comments and the post itself.
     */
    fun filterSNSCommentAndPraise(
        snsEntity: SNSEntity, myFriendSet: Set<String>, isOfflineAllComment: Boolean = false
    ) {
        /*
        filter comment
         */
        val friendComments: MutableList<SNSCommentEntity> = mutableListOf()

        snsEntity.Comment_List.forEach {
            if (SNSManager.isFriend(it.UserId, myFriendSet)) {
                friendComments.add(it)

                /*
                filter praise
                 */

                val notFriendPraise: MutableList<SNSPraiseEntity> = mutableListOf()

                // When set, each kept comment's praise list and media are reloaded from
                // IMDaoHelper before filtering, so the checks below see the stored data.
                if (isOfflineAllComment) {
                    IMDaoHelper.loadSNSCommentPraiseList(it)
                    IMDaoHelper.querySNSCommentMediaList(it.snsId, it._id, true, false, -1L, -1, false) { media ->
                        it.Media_List = media?.toMutableList() ?: it.Media_List
                    }
                }

                it.Praise_List.forEach {
                    if (SNSManager.isFriend(it.UserId, myFriendSet)) {
                        // This list gathers the praises whose authors pass isFriend.
                        notFriendPraise.add(it)
                    }
                }

                it.Praise_List = notFriendPraise

                it.Media_List.forEach {

                    it.parseMediaContent()

                    val fileSuffix = it.getMediaContentParamValue("MineType")
                    // A FileSize that does not parse as a Long is null and matches no file. A
                    // missing file has length 0 here, so it fails the size check.
                    val filSize = it.getMediaContentParamValue("FileSize").toLongOrNull()
                    val md5 = it.getMediaContentParamValue("FileMd5")

                    val mediaFile = File(
                        TimSdk.fileStoreHandlerValue.filePath(it.Type),
                        "${it.fileId}.$fileSuffix"
                    )

                    // The size is compared first, and the MD5 is computed only when the sizes
                    // agree, for example a FileSize of 2048 against a 2048-byte file. The MD5
                    // check ignores case.
                    if (filSize == mediaFile.length() && md5.equals(mediaFile.fileMd5(), true)) {
                        downloadedFileIds.add(it.fileId)
                    }
                }
            }
        }
        snsEntity.Comment_List = friendComments

        val notFriendPraise: MutableList<SNSPraiseEntity> = mutableListOf()
        /*
        filter praise
         */
        snsEntity.Praise_List.forEach {
            if (SNSManager.isFriend(it.UserId, myFriendSet)) {
                notFriendPraise.add(it)
            }
        }

        snsEntity.Praise_List = notFriendPraise

        snsEntity.Media_List.forEach {

            it.parseMediaContent()
            // Post media with an empty file id is skipped; comment media above has no such check.
            if (it.fileId.isNotEmpty()) {
                val fileSuffix = it.getMediaContentParamValue("MineType")
                val filSize = it.getMediaContentParamValue("FileSize").toLongOrNull()
                val md5 = it.getMediaContentParamValue("FileMd5")

                val mediaFile = File(
                    TimSdk.fileStoreHandlerValue.filePath(it.Type),
                    "${it.fileId}.$fileSuffix"
                )

                if (filSize == mediaFile.length() && md5.equals(mediaFile.fileMd5(), true)) {
                    downloadedFileIds.add(it.fileId)
                }
            }
        }
    }

    /**
     * Sets commentCount to the raw list size. When there are at least two comments, the list is
     * rebuilt so that it holds only root comments, and commentCount ends as the number of roots.
     */
    fun gradeCommentList(snsEntity: SNSEntity) {
        val oldCommentList : MutableList<SNSCommentEntity> = snsEntity.Comment_List

        snsEntity.commentCount = oldCommentList.size

        LogUtil.info("gyTest","gradeCommentList ${snsEntity._id} oldCommentCount ${snsEntity.commentCount}")

        if (snsEntity.commentCount > 1) {
            /*
            1、have a new list ,and a map<String , SNSCommentEntity>
             */
            val newCommentList : MutableList<SNSCommentEntity> = mutableListOf()
            val oldCommentMap  : MutableMap<String, SNSCommentEntity> = mutableMapOf()
            var oldRootCommentIds : MutableSet<String> = mutableSetOf()

            /*
            2、checkout root comment , move them to new list
            and put all comment id to map
             */
            oldCommentList.listIterator().apply {
                /*
                remove
                 */
                while (hasNext()) {
                    val it = next()
                    // A comment with an empty comment_id is a root. It is moved to the new list
                    // and taken out of oldCommentList. Every comment, root or not, still goes into
                    // the id map, which the parent walk below needs.
                    if (it.Comment_id.isEmpty()) {
                        newCommentList.add(it)
                        oldRootCommentIds.add(it._id)
                        remove()
                    }

                    oldCommentMap[it._id] = it

                }



            }

            /*
            3、find sub comment
            sub comment is not root comment ,use comment_id to finc parent comment
             */
            val errorPathSet : MutableSet<String> = mutableSetOf()


            // The sub-comments are not removed during a pass, so the loop ends only through the
            // count check at the bottom.
            while (oldCommentList.isNotEmpty()) {
                oldCommentList.listIterator().apply {
                    while (hasNext()) {
                        val path : MutableList<String> = mutableListOf()
                        val subComment = next()

                        if (errorPathSet.contains(subComment._id)) {
                            continue
                        }

                        path.add(subComment._id)

                        // The walk climbs comment_id links until it reaches a root or a missing
                        // parent, and path keeps every non-root comment it passes.
                        var parentSubComment = oldCommentMap[subComment.Comment_id]

                        while (parentSubComment != null && !oldRootCommentIds.contains(parentSubComment._id)) {
                            path.add(parentSubComment._id)
                            parentSubComment = oldCommentMap[parentSubComment.Comment_id]
                        }

                        if (null != parentSubComment){
                            // A comment that names the root directly goes into replyCommentList. A
                            // deeper reply is hung on the same root's lowLevelReplyCommentList.
                            if (subComment.Comment_id == parentSubComment._id) {
                                parentSubComment.replyCommentList.add(subComment)
                            } else {
                                parentSubComment.lowLevelReplyCommentList.add(subComment)
                            }
                        } else {
                            // No root was reached, so every comment on the path is marked and
                            // skipped in later passes.
                            errorPathSet.addAll(path)
                        }
                    }
                }
                val allLevelCommentCount = newCommentList.sumOf { it.replyCommentList.size + it.lowLevelReplyCommentList.size }
                // Example: A is a root, B replies to A, C replies to B, and D names an absent
                // parent, so commentCount is 4. One pass gives A one reply (B) and one low-level
                // reply (C), and errorPathSet becomes {D}. The total of 2 + 1 equals 4 - 1, so the
                // loop stops and the list becomes [A] with a count of 1.
                if (allLevelCommentCount  + newCommentList.size == snsEntity.commentCount - errorPathSet.size) {
                    break
                }
            }

            snsEntity.Comment_List = newCommentList

            snsEntity.commentCount = newCommentList.size
            LogUtil.info("gyTest","gradeCommentList ${snsEntity._id} newCommentCount ${snsEntity.commentCount}")
        }
    }

    companion object

}
