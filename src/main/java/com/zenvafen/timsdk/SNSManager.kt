/*
 * Validates and dispatches SNS requests for the current user (posting, listing, praising,
 * commenting and deleting) and also filters, tidies and prunes SNS data kept locally. Each request
 * method checks its inputs and, on any failure, reports -7 through the callback and returns
 * without sending anything. Otherwise it attaches a result handler to the callback and then either
 * sends a JSON MQTT command or starts a background task; handlers are always added before the send
 * or task begins. Shared state lives in the companion object: one registered SNSCallback and the
 * earliest-record fields, common to every caller.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.dao.DaoKeys.SnsColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsDashBoardColumns
import com.zenvafen.timsdk.entity.SNSCommentEntity
import com.zenvafen.timsdk.entity.SNSCommentRequestEntity
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSPraiseEntity
import com.zenvafen.timsdk.entity.SNSRequestEntity
import com.zenvafen.timsdk.entity.TMessageType
import kotlin.jvm.internal.Ref

/**
 * 处理SNS日志和留言相关请求
 */
class SNSManager {
    companion object {
        internal var pendingSNSRecord: EarliestSNSRecord? = null

        internal var earliestSNSRecord: EarliestSNSRecord? = null

        /**
         * Posts an SNS entry, and a blank userId is filled from the current user, so callers may
         * leave it empty. Before the task runs, the post needs at least one media item, a Picture
         * first when there is text, and otherwise a Picture or Voice first. For example, text with
         * a leading Voice item fails with -7, while a lone Voice item passes.
         */
        fun sendSNS(snsData: SNSRequestEntity, callback: ResultCallback<Any>) {
            if (snsData.UserId.isEmpty()) {
                snsData.UserId = TimSdk.userId
            }

            if (snsData.UserId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            if (snsData.Media_List.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            // 有文字内容时，第一个媒体必须是图片
            if (snsData.Content.isNotEmpty()) {
                if (snsData.Media_List.getOrNull(0)?.Type != TMessageType.Picture) {
                    callback.onResult(ResponseCode.Result_Params_Error, null)
                    return
                }
            }

            val type = snsData.Media_List.getOrNull(0)?.Type
            if (type != TMessageType.Picture && type != TMessageType.Voice) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            // This handler returns null for every result, discarding any payload the task
            // produces.
            callback.addResultHandler(NoopTransformer())

            TimSdk.runTask(true, task = SendSNSAction(snsData, callback as ResultCallback<Any?>))
        }

        /**
         * Pages start at 1, and a pageSize of 0 passes the check. The same page values go both to
         * MyDashBoardHandler and into the request JSON, which is built by string interpolation.
         */
        fun getMyDashBoard(pageIndex: Int, pageSize: Int, callback: ResultCallback<List<SNSEntity>>) {
            val curUserId = TimSdk.curUserId

            if (pageIndex < 1 || pageSize < 0 || curUserId.isNullOrEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(MyDashBoardResultHandler(pageIndex, pageSize, curUserId))

            val requestJson = "{\"CurUserId\":\"$curUserId\",\"PageIndex\":$pageIndex,\"PageSize\":$pageSize}"

            val message = MqttCustomMessage()
            message.cmd = "SNS_Get_MyDashBoard"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, SnsListResultCallback(callback))
        }

        /**
         * Fetches one publisher's history, defaulting to the first page of 10. It uses the same
         * bounds as getMyDashBoard, but the reply is routed through SnsListRefreshCallback instead
         * of SnsListResultCallback.
         */
        fun getSNSHistory(
            pubUserId: String,
            pageIndex: Int = 1,
            pageSize: Int = 10,
            callback: ResultCallback<List<SNSEntity>>
        ) {
            val curUserId = TimSdk.curUserId

            if (pageIndex < 1 || pageSize < 0 || curUserId.isNullOrEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(SNSHistoryResultHandler(pageIndex, pubUserId, pageSize, curUserId))

            val requestJson =
                "{\"CurUserId\":\"$curUserId\",\"Friend_Id\":\"$pubUserId\",\"PageIndex\":$pageIndex,\"PageSize\":$pageSize}"
            val message = MqttCustomMessage()
            message.cmd = "SNS_Get_Friend_History"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, SnsListRefreshCallback(callback))
        }

        fun praiseSNS(snsId: String, callback: ResultCallback<Any>) {
            if (snsId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            // The praise, praise-cancel and SNS-delete methods read TimSdk.userId, a non-null
            // String checked with isEmpty. The list, comment and clear methods read the nullable
            // TimSdk.curUserId instead.
            val curUserId = TimSdk.userId
            if (curUserId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(SnsJsonResultCallback(callback))

            val requestJson = "{\"CurUserId\":\"$curUserId\",\"SNS_id\":\"$snsId\"}"

            val message = MqttCustomMessage()
            message.cmd = "SNS_Praise"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, callback)
        }

        fun cancelSNSPraise(snsId: String, callback: ResultCallback<Any>) {
            if (snsId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            val curUserId = TimSdk.userId
            if (curUserId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(SNSManagerCompanionRemoveCallback(curUserId, snsId))
            val requestJson = "{\"CurUserId\":\"$curUserId\",\"SNS_id\":\"$snsId\"}"
            val message = MqttCustomMessage()
            message.cmd = "SNS_Praise_Cancel"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, callback)
        }

        fun sendSNSComment(snsId: String, snsComment: SNSCommentRequestEntity, callback: ResultCallback<Any>) {
            if (snsId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            val curUserId = TimSdk.curUserId
            if (curUserId.isNullOrEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            // A comment needs text or at least one media item; with both null or empty, it fails
            // with -7.
            if (snsComment.Content.isNullOrEmpty() && snsComment.Media_List.isNullOrEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(EchoTransformer())
            // Comments are sent through a background task rather than a direct MQTT send, and the
            // task carries the current user id already checked above.
            TimSdk.runTask(true, task = SNSCommentSendAction(snsComment, callback as ResultCallback<Any?>, curUserId, snsId))
        }

        fun praiseComment(snsId: String, commentId: String, callback: ResultCallback<Any>) {
            if (snsId.isEmpty() || commentId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            val curUserId = TimSdk.userId
            if (curUserId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(IdentityTransformer())
            val requestJson = "{\"CurUserId\":\"$curUserId\",\"SNS_id\":\"$snsId\",\"Comment_id\":\"$commentId\"}"

            val message = MqttCustomMessage()
            message.cmd = "Comment_Praise"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, callback)
        }

        fun cancelCommentPraise(snsId: String, commentId: String, callback: ResultCallback<Any>) {
            if (snsId.isEmpty() || commentId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            val curUserId = TimSdk.userId
            if (curUserId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(SNSManagerCompanionDeleteCallback(curUserId, snsId, commentId))
            val requestJson = "{\"CurUserId\":\"$curUserId\",\"SNS_id\":\"$snsId\",\"Comment_id\":\"$commentId\"}"
            val message = MqttCustomMessage()
            message.cmd = "Comment_Praise_Cancel"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, callback)
        }

        /**
         * The SNS id is taken from the comment itself. The comment's _id is sent as Comment_Id,
         * and the whole entity goes to SnsCommentDeleteCallback.
         */
        fun deleteSNSComment(snsComment: SNSCommentEntity, callback: ResultCallback<Any>) {
            val snsId = snsComment.snsId

            if (snsId.isNullOrEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            val curUserId = TimSdk.curUserId
            if (curUserId.isNullOrEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(SnsCommentDeleteCallback(snsComment))
            val requestJson =
                "{\"CurUserId\":\"$curUserId\",\"SNS_id\":\"${snsComment.snsId}\",\"Comment_Id\":\"${snsComment._id}\"}"
            val message = MqttCustomMessage()
            message.cmd = "SNS_Delete_Comment"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, callback)
        }

        fun deleteSNS(snsId: String, callback: ResultCallback<Any>) {
            if (snsId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            val curUserId = TimSdk.userId
            if (curUserId.isEmpty()) {
                callback.onResult(ResponseCode.Result_Params_Error, null)
                return
            }

            callback.addResultHandler(DeleteSNSCallback(snsId))
            val requestJson = "{\"CurUserId\":\"$curUserId\",\"SNS_id\":\"$snsId\"}"
            val message = MqttCustomMessage()
            message.cmd = "SNS_Pub_Delete"
            message.setData(requestJson)
            TimSdk.sendMqttMessage(message, callback)
        }

        /**
         * Does nothing when no user is signed in. clearAllMarkReaded is passed as runTask's first
         * argument, the slot the other methods here fill with true, and the other two flags go to
         * the task unchanged.
         */
        fun clearAllMyDashBoard(specificPubUserId: String = "", clearOrhterSNS: Boolean = true, clearAllMarkReaded: Boolean = false) {
            val curUserId = TimSdk.curUserId
            if (curUserId.isNullOrEmpty()) {
                return
            }

            TimSdk.runTask(clearAllMarkReaded, task = SNSManagerCompanionClearAllMyDashBoard(specificPubUserId, clearOrhterSNS, curUserId))
        }

        /**
         * Holds a single listener: setting a new one replaces the old, and null removes it.
         */
        private var snsCallback: SNSCallback? = null

        fun getSnsCallback(): SNSCallback? {
            return snsCallback
        }

        fun setSnsCallback(callback: SNSCallback?) {
            snsCallback = callback
        }

        /**
         * Behaves exactly like setSnsCallback.
         */
        fun setSNSPushListener(listener: SNSCallback?) {
            setSnsCallback(listener)
        }

        fun registerSnsCallback(callback: SNSCallback?) {
            setSnsCallback(callback)
        }

        /** Whether a special-SNS load is running; its finishing callbacks clear it. */
        private var loadingSpecialSNS = false

        fun setLoadingSpecialSNS(loading: Boolean) {
            loadingSpecialSNS = loading
        }

        /**
         * Normalizes an SNS in place. Media without a time take the publish time, praises are
         * reduced to one per user, both counts are recomputed from the lists, and every comment
         * and praise is stamped with this SNS id.
         */
        fun normalizeSNS(snsEntity: SNSEntity) {
            val snsId = snsEntity._id
            val pubTime = snsEntity.Pub_Time
            snsEntity.Media_List.forEach {
                if (it.Time == null) {
                    it.Time = pubTime
                }
            }

            val praiseMap = mutableMapOf<String, SNSPraiseEntity>()

            // Keeps the newest praise per user, and because the comparison is a strict >, equal
            // times keep the entry seen first. A praise whose time is null throws here. Example:
            // A@100, B@150, A@200 leaves A@200 and B@150, in order of each user's first
            // appearance, so praiseCount becomes 2.
            snsEntity.Praise_List.forEach {
                val oldTime = praiseMap[it.UserId]?.Time
                val time = oldTime?.time ?: Long.MIN_VALUE
                val nowTime = it.Time!!.time
                // 保留较大的（也是较新的）
                if (nowTime > time) {
                    praiseMap[it.UserId] = it
                }
            }

            snsEntity.Praise_List = praiseMap.values.toMutableList()
            snsEntity.praiseCount = snsEntity.Praise_List.size
            snsEntity.commentCount = snsEntity.Comment_List.size

            // initSNS runs after the counts are set and before the comments are initialised.
            snsEntity.initSNS()
            snsEntity.Comment_List.forEach {
                it.initComment(snsId)
            }

            snsEntity.Praise_List.forEach {
                it.snsId = snsId
            }
        }

        /**
         * Skips the query when no listener is registered. isIncludeReaded is passed as
         * disabledCmdTip, while content tips are always disabled.
         */
        fun notifySNSNotificationCountChanged(isIncludeReaded: Boolean) {
            if (snsCallback != null) {
                IMDaoHelper.querySNSNotificationCount(isIncludeReaded, true,
                        callback = { SNSNotificationCountCallback(it ?: 0L) })
            }
        }

        /**
         * Whether a comment or praise author counts as a friend for the SNS filters: the current
         * user, or one of friendIds.
         */
        fun isFriend(userId: String, friendIds: Set<String>): Boolean =
            userId == TimSdk.curUserId || friendIds.contains(userId)


        /**
         * 严格按照userid和allow id列表和shield id列表过滤
         */
        fun isSNSVisible(sns: SNSEntity, userIds: MutableSet<String>?): Boolean {
            // Checks run in this order: no current user gives false, the user's own post gives
            // true, and a publisher outside the friend set gives false, before the allow and
            // shield lists are consulted. Passing userIds lets a caller reuse one friend set
            // across many posts instead of running a findFriends(true) query on every call.
            val curUserId = TimSdk.curUserId
            if (curUserId.isNullOrEmpty()) {
                return false
            }
            // 自己可以见
            if (sns.UserId == curUserId) {
                return true
            }

            val uidSet = userIds ?: run { TSessionManager.findFriends(true).map { it.fr_Friend_id }.toMutableSet() }

            if (!uidSet.contains(sns.UserId)) {
                return false
            }

            // 好友可见

            // 两个列表都为空
            if (sns.Allow_Uid_List.isEmpty() && sns.Shield_Uid_List.isEmpty()) {
                return true
            }
            // 白名单列表上有
            if (sns.Allow_Uid_List.isNotEmpty() && sns.Allow_Uid_List.contains(curUserId)) {
                return true
            }
            // 黑名单列表上没有
            if (sns.Shield_Uid_List.isNotEmpty() && !sns.Shield_Uid_List.contains(curUserId)) {
                return true
            }
            return false
        }

        /**
         * 判断该发布人的SNS是否可见
         */
        fun isPubUserVisible(pubUserId: String, userIds: MutableSet<String>?): Boolean {
            // Applies the same current-user and friend-set checks as isSNSVisible, but ignores the
            // allow and shield lists.
            val curUserId = TimSdk.curUserId
            if (curUserId.isNullOrEmpty()) {
                return false
            }
            // 自己可以见
            if (pubUserId == curUserId) {
                return true
            }

            val uidSet = userIds ?: run { TSessionManager.findFriends(true).map { it.fr_Friend_id }.toMutableSet() }

            return uidSet.contains(pubUserId)
        }

        fun uploadSNSMediaList(mediaList: List<SNSMediaEntity>): Boolean {
            val attachments = mutableMapOf<String, String>()
            // On a watch, uploads need exactly two MQTT login ids, sent as the device verification
            // username and password. A missing list, a wrong count or an empty id aborts before
            // any file is uploaded. mqttClientField is asserted non-null here.
            if (TimSdk.isWatch) {
                val idList = TimSdk.mqttClientField!!.getPendingIds()
                if (idList == null || idList.size != 2) {
                    TimSdkLog.error(msg = "uploadSNSMediaList 上传失败，无法获取到mqtt登录信息")
                    return false
                }

                if (idList[0].isNullOrEmpty()) {
                    TimSdkLog.error(msg = "uploadSNSMediaList 上传失败，无法获取到mqtt登录信息")
                    return false
                }

                if (idList[1].isNullOrEmpty()) {
                    TimSdkLog.error(msg = "uploadSNSMediaList 上传失败，无法获取到mqtt登录信息")
                    return false
                }

                attachments["Device_Verification_UserName"] = idList[0]
                attachments["Device_Verification_Password"] = idList[1]
            }

            // Items that already have a fileId, or that have no local path, are skipped, so a
            // retry after a failure uploads only what is still missing. The first upload that
            // returns an empty fileId ends the method with false, and the items uploaded before it
            // keep their new fileId.
            mediaList.forEach {
                if (it.fileId.isNotEmpty()) {
                    return@forEach
                }

                if (it.localFilePath.isEmpty()) {
                    return@forEach
                }

                TimSdkLog.info(msg = "uploadSNSMediaList 开始上传: ${it.localFilePath}")
                it.fileId = TimSdk.uploadFile(it.localFilePath, attachments)
                if (it.fileId.isEmpty()) {
                    TimSdkLog.error(msg = "uploadSNSMediaList 上传失败: ${it.localFilePath}")
                    return@uploadSNSMediaList false
                }
            }

            // An empty list gives false. Any item still without a fileId, such as one skipped for
            // lacking a local path, also gives false, since false && result is always false.
            val result = mediaList.isNotEmpty()

            mediaList.forEach {
                if (it.fileId.isEmpty()) {
                    return false && result
                }
            }

            return result
        }

        /**
         * Deletes stored SNS rows published at or before the record's pubTime, then the matching
         * dashboard rows, working in pages of 100. With filterByPubUserId set, both steps are
         * limited to the record's publisher; otherwise they cover every publisher.
         */
        internal fun clearUnusedSNSBeforeOnlineEarliestSNS(earliestSNSRecord: EarliestSNSRecord, filterByPubUserId: Boolean) {
            // doneRef is shared with the query callbacks, where -1 means keep going. Each loop
            // repeats its query until a callback stores 0, so the loop keeps running for as long
            // as no callback does.
            val doneRef = Ref.IntRef()
            doneRef.element = -1

            val queryCallback = ClearUnusedCallbackHandler(doneRef, earliestSNSRecord)

            // 删除SNS数据表里的过期的SNS信息
            val whereAndArgs = "${SnsColumns.columnPubTimeField} <= ${earliestSNSRecord.pubTime}"
            while (doneRef.element != 0) {
                val pubUserId = if (filterByPubUserId) earliestSNSRecord.pubUserId else ""
                IMDaoHelper.querySNSList(pubUserId, false, false, -1, 100, whereAndArgs, false) { queryCallback((it ?: emptyList()).toMutableList()) }
            }

            // 删除SNS动态表里的在一个用户最早未删除的SNS之前的SNS日志浏览信息
            val dashBoardWhere = if (filterByPubUserId) {
                "${SnsDashBoardColumns.columnBoardUserIdField} = '${earliestSNSRecord.pubUserId.replace("'", "''")}'"
            } else {
                ""
            }
            // The reset is required because the first loop left doneRef at 0, which would
            // otherwise skip the second loop entirely. In dashBoardWhere, single quotes in the
            // publisher id are doubled as an SQL literal escape, so a'b becomes a''b.
            doneRef.element = -1
            while (doneRef.element != 0) {
                IMDaoHelper.queryMyDashBoard(false, true, earliestSNSRecord.pubTime, 100, dashBoardWhere,
                        false) { ClearUnusedDashBoardHandler(doneRef, earliestSNSRecord)((it ?: emptyList()).toMutableList()) }
            }
        }

        /**
         * Carries an SNS id, its publisher, its pubTime and paging values, and pubTime is the
         * inclusive cutoff used by clearUnusedSNSBeforeOnlineEarliestSNS. Each instance gets its
         * own empty otherSameTimeSNSIdSet. That set is mutable and part of the data-class
         * equality, so adding to it changes equals and hashCode.
         */
        internal data class EarliestSNSRecord(
                val snsId: String,
                val pubUserId: String,
                val pubTime: Long,
                val pageIndex: Int,
                val pageSize: Int,
                val otherSameTimeSNSIdSet: MutableSet<String> = mutableSetOf())
    }
}
