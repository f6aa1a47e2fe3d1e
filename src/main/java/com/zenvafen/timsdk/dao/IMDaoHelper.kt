/*
 * Provides a static facade over the local IM database for contacts, group chats, group members,
 * chat messages, favorites, greeting cards, OAuth records and SNS posts, comments, praises, media
 * and notifications. Most methods build a task object from their arguments and callback and hand
 * it to TimSdk.executeTask with one thread-choice flag and false; results come back only through
 * the callback. That flag, whatever it is named here (runInCurrentThread, runOnUiThread, editor),
 * is executeTask's async: true hands the task to a worker thread, false runs it in the calling
 * thread before the method returns, as the callers that read the result right after rely on.
 * A few methods (isMessageExists, loadSNSCommentPraiseList,
 * queryExistSNSNotificationId and the OAuth methods) call IMDatabaseHelper directly and return on
 * the calling thread. saveData and saveDataList pick the DaoKeys table from the entity's exact
 * class and pass along a session id taken from the entity. The helper keeps no state of its own,
 * so calls need no set order.
 */
package com.zenvafen.timsdk.dao

import android.content.ContentValues

import com.zenvafen.timsdk.TimLogger
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.VoipCall
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupMember
import com.zenvafen.timsdk.entity.IMFavoriteData
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.OAuthInfo
import com.zenvafen.timsdk.entity.SNSCommentEntity
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSNotification
import com.zenvafen.timsdk.entity.SNSPraiseEntity
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.TVoipMessage
import com.zenvafen.timsdk.convertConnectedString

/**
 * Holds no instance members; every entry point lives in the companion object and is called as
 * IMDaoHelper.method(...).
 */
class IMDaoHelper {

    /**
     * Most members pair one task class with one call to TimSdk.executeTask. Changing a member's
     * signature means changing that task's constructor too, because arguments are passed
     * positionally and their order differs from method to method.
     */
    companion object {

        //查找联系人
        fun findFriend(
            userId: String,
            runOnUiThread: Boolean,
            runInCurrentThread: Boolean,
            callback: (Friend?) -> Unit
        ) {
            // runOnUiThread goes into the task, while runInCurrentThread is the first argument to
            // executeTask. The callback gets null when no friend row matches userId.
            val task = FindFriendTask(userId, runOnUiThread, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //查找群聊天
        fun findChatGroup(
            groupId: String,
            runOnUiThread: Boolean = false,
            runInCurrentThread: Boolean = false,
            callback: (GroupChat?) -> Unit
        ) {
            // 单引号需转义，避免拼接进SQL后破坏条件
            val whereCondition = "WHERE ${DaoKeys.GroupChatColumns.GroupChatTable.columnIdField} = '${groupId.replace("'", "''")}'"
            // The escaping doubles every quote, so groupId a'b becomes the literal 'a''b' inside
            // the WHERE clause. The first row of the list is handed on, or null when the query
            // gives a null or empty list.
            queryChatGroupList(runOnUiThread, whereCondition, runInCurrentThread) { result ->
                val groupChat: GroupChat? = result?.let {
                    if (it.isEmpty()) null else it[0]
                }
                callback.invoke(groupChat)
            }
        }

        //查找聊天群组
        fun queryChatGroupList(
            runOnUiThread: Boolean = false,
            whereCondition: String = "",
            runInCurrentThread: Boolean = false,
            callback: (List<GroupChat>?) -> Unit
        ) {
            // whereCondition is spliced into SQL as raw text with no bound arguments. The empty
            // default applies no filter.
            val task = QueryChatGroupListAction(whereCondition, runOnUiThread, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //查找所有联系人
        fun queryAllFriend(
            runOnUiThread: Boolean,
            runInCurrentThread: Boolean,
            callback: (List<Friend>?) -> Unit
        ) {
            // The same split of flags as findFriend applies: runOnUiThread goes to the task and
            // runInCurrentThread goes to executeTask.
            val task = QueryAllFriendAction(runOnUiThread, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //查询群联系人
        fun findGroupMembers(
            sessionId: String,
            runOnUiThread: Boolean,
            runInCurrentThread: Boolean,
            callback: (List<GroupMember>?) -> Unit
        ) {
            // sessionId identifies the group whose member rows are loaded. The callback receives
            // the list, or null.
            val task = FindGroupMembersTask(sessionId, runOnUiThread, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //清除指定会话的未读消息数/////////////////////////////////////////////////////////////////////////
        fun clearSessionUnReadState(
            sessionId: String,
            runOnUiThread: Boolean,
            runInCurrentThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // Only the unread state of sessionId is reset. The callback is optional and defaults
            // to null, so callers may run this without waiting for the result.
            val task = ClearSessionUnReadStateTask(runOnUiThread, sessionId, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //清空消息记录
        fun clearAllMessages(
            sessionId: String,
            runOnUiThread: Boolean = false,
            runInCurrentThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // Uses a different task from deleteAllMessageWithTable below, although both take the
            // same arguments. Choose between them by the task's behaviour, not by these method
            // names.
            val task = ClearAllMessagesTask(runOnUiThread, sessionId, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //删除所有消息记录
        fun deleteAllMessageWithTable(
            sessionId: String,
            runOnUiThread: Boolean = false,
            runInCurrentThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // Shares its signature and defaults with clearAllMessages but runs
            // DeleteAllMessageWithTableTask.
            val task = DeleteAllMessageWithTableTask(runOnUiThread, sessionId, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //加载用户信息
        fun loadIMUserInfo(
            userId: String,
            runOnUiThread: Boolean,
            callback: ((ImUser?) -> Unit)?
        ) {
            // The task receives no thread flag, and runOnUiThread is the first argument to
            // executeTask. The callback may be null.
            val task = LoadImUserInfoAction(userId, callback)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //保存数据
        fun saveData(
            entity: Any,
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // table stays null for any class not listed below. In that case no task is created and
            // the callback is never invoked.
            var table: DaoKeys.TableSchema? = null
            var sessionId = ""
            // Matching uses the exact runtime class, not is-checks. A subclass of a listed entity
            // finds no table unless it is listed itself, which is why TVoipMessage is named next
            // to TChatMessage.
            when (entity.javaClass) {
                Friend::class.java -> table = DaoKeys.FriendColumns.FriendTable
                ImUser::class.java -> table = DaoKeys.ImUserColumns.ImUserTable
                TChatMessage::class.java, TVoipMessage::class.java -> {
                    table = DaoKeys.ChatMessageColumns.ChatMessageTable
                }
                TGroupChatMessage::class.java -> {
                    table = DaoKeys.GroupChatMessageColumns.GroupChatMessageTable
                }
                GroupChat::class.java -> {
                    table = DaoKeys.GroupChatColumns.GroupChatTable
                }
                GroupMember::class.java -> {
                    table = DaoKeys.GroupMemberColumns.GroupMemberTable
                }
                VoipCall::class.java -> {
                    table = DaoKeys.VoipCallColumns.VoipCallRecordTable
                }
                IMFavoriteData::class.java -> {
                    table = DaoKeys.FavoriteColumns.FavoriteTable
                }
                GreetingCard::class.java -> {
                    table = DaoKeys.GreetingCardColumns.GreetingCardTable
                }
                OAuthInfo::class.java -> {
                    table = DaoKeys.OAuthInfoColumns.OAuthInfoTable
                }
                SNSDashBoard::class.java -> {
                    table = DaoKeys.SnsDashBoardColumns.SnsDashBoardTable
                }
                SNSEntity::class.java -> {
                    table = DaoKeys.SnsColumns.SnsTable
                }
                SNSPraiseEntity::class.java -> {
                    table = DaoKeys.SnsPraiseColumns.SnsPraiseTable
                }
                SNSCommentEntity::class.java -> {
                    table = DaoKeys.SnsCommentColumns.SnsCommentTable
                }
                SNSMediaEntity::class.java -> {
                    table = DaoKeys.SnsMediaColumns.SnsMediaTable
                }
                SNSNotification::class.java -> {
                    table = DaoKeys.SnsNotificationColumns.SnsNotificationTable
                }
            }
            // Only messages (BaseTMessage) and group members carry a session id forward. Every
            // other entity is saved with an empty sessionId.
            if (entity is BaseTMessage) {
                sessionId = entity.sessionId
            } else if (entity is GroupMember) {
                sessionId = entity.sessionId
            } else if (entity is GroupChat) {
                // For a group chat whose memberList is null or empty, that list is built from
                // member with joinCollection, using "|" as the separator and each element's
                // toString(). An existing non-empty memberList is kept unchanged.
                val member = entity.Member
                if (member != null && entity.memberList.isNullOrEmpty()) {
                    entity.memberList = member.convertConnectedString("|") {
                        it.toString()
                    }
                }
            }
            // saveData returns at once. The write and the callback happen wherever executeTask
            // runs SaveDataTask.
            if (table != null) {
                val task = SaveDataCompletion(table, entity, sessionId, callback)
                TimSdk.executeTask(runOnUiThread, false, task)
            }
        }

        //批量保存数据
        @Suppress("UNCHECKED_CAST")
        fun <T>saveDataList(
            entityList: List<T>,
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // An empty list is reported as success right away, on the calling thread, without
            // touching the database.
            if (entityList.isEmpty()) {
                callback?.invoke(true)
                return
            }
            // The table and the session id are chosen from the first element only. Every element
            // must therefore be the same class and belong to the same session; for example, a list
            // mixing two sessions' messages is written with the first message's sessionId.
            val entity = entityList[0] as Any
            var table: DaoKeys.TableSchema? = null
            var sessionId = ""
            // This is the same exact-class mapping as saveData, so both when-blocks must be
            // changed together when an entity type is added.
            when (entity.javaClass) {
                Friend::class.java -> table = DaoKeys.FriendColumns.FriendTable
                ImUser::class.java -> table = DaoKeys.ImUserColumns.ImUserTable
                TChatMessage::class.java, TVoipMessage::class.java -> {
                    table = DaoKeys.ChatMessageColumns.ChatMessageTable
                }
                TGroupChatMessage::class.java -> {
                    table = DaoKeys.GroupChatMessageColumns.GroupChatMessageTable
                }
                GroupChat::class.java -> {
                    table = DaoKeys.GroupChatColumns.GroupChatTable
                }
                GroupMember::class.java -> {
                    table = DaoKeys.GroupMemberColumns.GroupMemberTable
                }
                VoipCall::class.java -> {
                    table = DaoKeys.VoipCallColumns.VoipCallRecordTable
                }
                IMFavoriteData::class.java -> {
                    table = DaoKeys.FavoriteColumns.FavoriteTable
                }
                GreetingCard::class.java -> {
                    table = DaoKeys.GreetingCardColumns.GreetingCardTable
                }
                OAuthInfo::class.java -> {
                    table = DaoKeys.OAuthInfoColumns.OAuthInfoTable
                }
                SNSDashBoard::class.java -> {
                    table = DaoKeys.SnsDashBoardColumns.SnsDashBoardTable
                }
                SNSEntity::class.java -> {
                    table = DaoKeys.SnsColumns.SnsTable
                }
                SNSPraiseEntity::class.java -> {
                    table = DaoKeys.SnsPraiseColumns.SnsPraiseTable
                }
                SNSCommentEntity::class.java -> {
                    table = DaoKeys.SnsCommentColumns.SnsCommentTable
                }
                SNSMediaEntity::class.java -> {
                    table = DaoKeys.SnsMediaColumns.SnsMediaTable
                }
                SNSNotification::class.java -> {
                    table = DaoKeys.SnsNotificationColumns.SnsNotificationTable
                }
            }
            // Only the first element decides the session id, but for group chats every element in
            // the list gets its memberList filled.
            if (entity is BaseTMessage) {
                sessionId = entity.sessionId
            } else if (entity is GroupMember) {
                sessionId = entity.sessionId
            } else if (entity is GroupChat) {
                (entityList as List<GroupChat>).forEach { chat ->
                    val member = chat.Member
                    if (member != null && chat.memberList.isNullOrEmpty()) {
                        chat.memberList = member.convertConnectedString("|") {
                            it.toString()
                        }
                    }
                }
            }
            // If the first element's class is unmapped, nothing is saved and the callback never
            // fires.
            if (table != null) {
                val task = SaveDataListCompletion(table, entityList, sessionId, callback)
                TimSdk.executeTask(runOnUiThread, false, task)
            }
        }

        /**
         * Runs synchronously on the calling thread and returns the answer directly, unlike the
         * callback-based methods.
         */
        @Suppress("UNCHECKED_CAST")
        // The names the SDK's callers use for the calls above.

        fun save(entity: Any, runOnUiThread: Boolean = false, callback: ((Boolean?) -> Unit)? = null) =
            saveData(entity, runOnUiThread, callback)

        fun saveChatGroup(group: GroupChat, runOnUiThread: Boolean) = saveData(group, runOnUiThread)

        fun deleteGroupChat(groupId: String, runOnUiThread: Boolean, runInCurrentThread: Boolean) =
            deleteChatGroup(groupId, runOnUiThread, runInCurrentThread)

        fun clearChatGroupSession(groupId: String, runOnUiThread: Boolean) = deleteChatGroup(groupId, runOnUiThread)

        /** Deletes the SNS notification rows of the post (or draft) snsId, on a worker thread when async. */
        fun deleteSNSNotification(snsId: String, async: Boolean) {
            TimSdk.executeTask(async) {
                DaoKeys.SnsNotificationColumns.let {
                    IMDatabaseHelper.deleteWhere(it, null, "") {
                        arrayListOf("${it.columnSnsIdField} = ?", snsId)
                    }
                }
            }
        }

        /** Drops the message table of a friend or group session. */
        fun deleteSessionMessages(sessionId: String, isGroupChat: Boolean, async: Boolean) {
            TimSdk.executeTask(async, false) {
                IMDatabaseHelper.deleteTable(
                    if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable else DaoKeys.ChatMessageColumns.ChatMessageTable,
                    sessionId
                )
            }
        }

        fun findSessionMessages(
            sessionId: String, isGroupChat: Boolean, hasMessage: Boolean, runInCurrentThread: Boolean,
            callback: (Long, BaseTMessage?) -> Unit
        ) = findNewestMessageWithUnReadCount(sessionId, isGroupChat, hasMessage, runInCurrentThread, "", callback)

        /** All stored group chats, read in the current thread. */
        fun findAllChatGroups(callback: (Int, List<GroupChat>) -> Unit) =
            queryChatGroupList(false, "", false) { callback(it?.size ?: 0, it ?: emptyList()) }

        /**
         * One page of a session's messages, read in the current thread. queryMessageList's
         * parameters are passed by place, in the order QueryMessageListAction takes them.
         */
        fun queryMessages(
            sessionId: String, isGroupChat: Boolean, isLastNew: Boolean, isBefore: Boolean, criticalMsgTime: Long, limit: Int,
            isExcludeVoip: Boolean, otherCondition: String, handler: (List<BaseTMessage>) -> Unit
        ) = queryMessageList(sessionId, isGroupChat, isLastNew, isBefore, criticalMsgTime, limit, isExcludeVoip, otherCondition, false, false) {
            handler(it ?: emptyList())
        }

        fun getOAuthInfoList(deviceId: String, type: Int): MutableList<OAuthInfo> = queryOAuthInfoList(deviceId, type)

        fun trimOAuthInfo(deviceId: String, type: Int, beforeLoginTime: Long, has30MinExpireRule: Boolean): Boolean =
            deleteOldOAuthInfo(deviceId, type, beforeLoginTime, has30MinExpireRule)

        fun prepareOAuthInfo(deviceId: String): Boolean = deleteAllOtherDeviceOAuthInfo(deviceId)

        fun isMessageExists(chatMessage: TChatMessage): Boolean {
            // An empty msgId or sessionId skips the query and gives false.
            if (chatMessage.msgId.isNotEmpty() && chatMessage.sessionId.isNotEmpty()) {
                try {
                    // If getOpenHelper returns null, the let block is skipped and the method falls
                    // through to false.
                    val helper = IMDatabaseHelper.getOpenHelper()
                    helper?.let{
                        // The is-check accepts TGroupChatMessage and its subclasses. The matching
                        // table is chosen, and its name is resolved per session on the next lines.
                        val table: DaoKeys.TableSchema = if (chatMessage is TGroupChatMessage) {
                            DaoKeys.GroupChatMessageColumns.GroupChatMessageTable
                        } else {
                            DaoKeys.ChatMessageColumns.ChatMessageTable
                        }
                        // The cast treats the primary column as Column<Any, Any>, so its
                        // entityField can be read from the message and converted with toDbValue
                        // into the bound key.
                        val primaryColumn = table.getPrimaryColumn() as DaoKeys.ColumnField<Any, Any>
                        val primaryKey = primaryColumn.toDbValue(primaryColumn.entityField.get(chatMessage))
                        // The column's string form is written into the SQL as the column name, and
                        // the table name comes from getTableName(sessionId). Only the key value is
                        // bound through the ? placeholder.
                        val sqlText = "SELECT COUNT(*) FROM ${table.getTableName(chatMessage.sessionId)} WHERE $primaryColumn = ?"
                        // The key is bound as primaryKey.toString(), so whatever type toDbValue
                        // returns is compared as text.
                        val cursor = it.readableDatabase.query(sqlText, arrayOf(primaryKey.toString()))
                        cursor.moveToFirst()
                        // COUNT(*) returns a single row. A stored count of 1 or more gives true,
                        // and 0 gives false. The cursor.count check protects against an empty
                        // cursor.
                        val result = cursor.count > 0 && cursor.getLong(0) > 0
                        cursor.close()
                        // The return inside let exits isMessageExists itself. Any exception, such
                        // as a missing session table, is caught below and the result is false.
                        return result
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }

        //仅仅改变status
        fun updateMessageStatus(
            sessionId: String,
            isGroupChat: Boolean = false,
            msgId: String,
            status: Int,
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // The task changes only the status column of the message msgId in sessionId.
            // isGroupChat selects the group or the single-chat message storage.
            val task = UpdateMessageStatusTask(isGroupChat, sessionId, msgId, callback, status)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //消息保存正确与否，需要调用方指定,是系统消息
        fun saveSystemMessage(
            systemMsg: TChatMessage,
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // A message whose type is not a system type is rejected through callback(false), sent
            // at once on the calling thread, and nothing is written.
            if (TMessageType.isSystemMsg(systemMsg.type)) {
                // Every system message is stored under DaoKeys.systemMsgSessionId, whatever
                // session the caller set. The caller's object is changed in place.
                if (systemMsg.sessionId != DaoKeys.systemMsgSessionId) {
                    systemMsg.sessionId = DaoKeys.systemMsgSessionId
                }
                // localFilePath and extraDbType are cleared on the passed object before it goes
                // through the saveData path. TChatMessage maps to ChatMessageColumns there.
                systemMsg.localFilePath = ""
                systemMsg.extraDbType = 0 //重置为0
                saveData(systemMsg, runOnUiThread, callback)
            } else {
                callback?.invoke(false)
            }
        }

        //查询聊天消息
        fun queryMessageList (
            sessionId: String,
            descOrder: Boolean, //是否逆序加载，true - 从最新的开始往后排
            isStatusReadState: Boolean, //是否消息状态是已读状态
            hasStartId: Boolean, //是否使用startId
            startId: Long,
            messageType: Int,
            isGroupChat: Boolean, //是否群聊天
            otherCondition: String = "", //其他而外条件，便于参数适配
            runOnUiThread: Boolean = false,
            runInCurrentThread: Boolean = false,
            callback: (List<BaseTMessage>?) -> Unit
        ) {
            // Passes null for safeArgs, so otherCondition must be complete SQL text with no ?
            // placeholders to fill.
            queryMessageListWithSafeArgs(
                sessionId,
                descOrder,
                isStatusReadState,
                hasStartId,
                startId,
                messageType,
                isGroupChat,
                otherCondition,
                null,
                runOnUiThread,
                runInCurrentThread,
                callback
            )
        }

        //查询聊天信息列表，支持参数注入
        fun queryMessageListWithSafeArgs (
            sessionId: String,
            descOrder: Boolean, //是否逆序加载，true - 从最新的开始往后排
            isStatusReadState: Boolean, //是否消息状态是已读状态
            hasStartId: Boolean, //是否使用startId
            startId: Long,
            messageType: Int,
            isGroupChat: Boolean, //是否群聊天
            otherCondition: String, //其他而外条件，便于参数适配
            safeArgs: Array<String>?, //注入的安全参数
            runOnUiThread: Boolean,
            runInCurrentThread: Boolean,
            callback: (List<BaseTMessage>?) -> Unit
        ) {
            // runInCurrentThread goes into the task, and runOnUiThread is the first argument to
            // executeTask. safeArgs must match, in order, the ? placeholders that otherCondition
            // contains.
            val task = QueryMessageListAction(descOrder,  isStatusReadState,  isGroupChat, otherCondition, messageType, hasStartId, startId, sessionId, safeArgs ?: arrayOf(), runInCurrentThread, callback)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //查询新消息的未读总数和最新的一条消息内容
        fun findNewestMessageWithUnReadCount(
            sessionId: String,
            isGroupChat: Boolean,
            hasMessage: Boolean,
            runInCurrentThread: Boolean = false,
            otherCondition: String = "",
            callback: (Long, BaseTMessage?) -> Unit
        ) {
            // The callback receives a Long count and the newest message, or null for the message.
            // runInCurrentThread is passed both to the task and to executeTask.
            val task =
                FindNewestMessageTask(sessionId, isGroupChat, hasMessage, otherCondition, runInCurrentThread, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //删除消息
        fun deleteMessage(
            msgId: String,
            sessionId: String,
            isGroupChat: Boolean = false,
            runInCurrentThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // The flag named runInCurrentThread is the first argument to executeTask here. No flag
            // goes into the task.
            val task = DeleteMessageTask(isGroupChat, sessionId, msgId, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //删除群成员
        fun deleteGroupMember(
            sessionId: String,
            memberUserId: String,
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // Only the row for memberUserId within sessionId is targeted. Other members of the
            // group are left as they are.
            val task = DeleteGroupMemberTask(sessionId, memberUserId, callback)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //修改群组状态
        fun updateChatGroupStatus(
            groupId: String,
            status: Boolean,
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // status is a Boolean here, unlike the Int status of updateMessageStatus.
            val task = UpdateChatGroupStatusTask(groupId, callback, status)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //删除群聊天
        fun deleteChatGroup(
            groupId: String,
            runOnUiThread: Boolean = true,
            runInCurrentThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // runOnUiThread defaults to true here, unlike the other delete methods, and it goes
            // into the task rather than into executeTask.
            val task = DeleteChatGroupTask(groupId, runOnUiThread, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //删除联系人
        fun deleteFriend(
            contactId: String,
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // contactId is passed to DeleteFriendTask. Whether the task also removes that
            // contact's messages or group links depends on the task.
            val task = DeleteFriendTask(contactId, callback)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //修改通讯录联系人状态
        fun syncFriendStateToIMContact(
            userId: String,
            status: Byte = 0xFF.toByte(),
            runOnUiThread: Boolean = false,
            callback: ((Boolean?) -> Unit)? = null
        ) {
            // The default status 0xFF.toByte() has the signed Byte value -1, which is what the
            // task receives when the caller omits status.
            val task = SyncFriendStateTask(status, userId, callback)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //加载我收藏的数据
        fun queryIMFavoriteDataList(
            userId: String,
            type: TMessageType?,
            startIndex: Int,
            pageSize: Int,
            runInCurrentThread: Boolean,
            callback: (List<IMFavoriteData>?) -> Unit
        ) {
            // startIndex and pageSize page through the favorites of userId. type is nullable and
            // is passed through to the task as given.
            val task =
                QueryIMFavoriteDataListAction(
                    type,
                    startIndex,
                    pageSize,
                    userId,
                    callback
                )
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        //删除收藏
        fun deleteIMFavoriteData(
            id: String,
            runOnUiThread: Boolean,
            callback: ((Boolean?) -> Unit)?
        ) {
            // id selects a single favorite entry. Compare deleteUserAllIMFavoriteData below, which
            // targets all entries of a user.
            val task = DeleteIMFavoriteDataTask(id, callback)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //删除收藏
        fun deleteUserAllIMFavoriteData(
            userId: String,
            type: TMessageType?,
            runOnUiThread: Boolean,
            callback: ((Boolean?) -> Unit)?
        ) {
            // Removes the favorites of userId, with type passed as given and possibly null.
            val task = DeleteUserFavoriteAction(
                type,
                userId,
                callback
            )
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //加载祝福贺卡
        fun queryGreetingCardList(
            runOnUiThread: Boolean = false,
            otherCondition: String = "",
            callback: (MutableList<GreetingCard>, MutableList<GreetingCard>) -> Unit
        ) {
            // The callback takes two lists of greeting cards. otherCondition is raw SQL text with
            // no bound arguments.
            val task = QueryGreetingCardListAction(callback, otherCondition)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        //删除贺卡详情
        fun deleteGreetingCard(
            runOnUiThread: Boolean,
            msgId: String,
            callback: ((Boolean?) -> Unit)?
        ) {
            // msgId selects the greeting card to delete. The callback may be null.
            val task = DeleteGreetingCardTask(msgId, callback)
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        fun findSNS(
            snsId: String,
            loadContent: Boolean = false,
            loadCommentList: Boolean = false,
            loadPraiseList: Boolean = false,
            loadLastComment: Boolean = false,
            isNeedReCalculate: Boolean = false,
            loadNumberOfCommentList: Int = -1,
            runInCurrentThread: Boolean = false,
            callback: (SNSEntity?) -> Unit
        ) {
            // The four load flags, isNeedReCalculate and loadNumberOfCommentList (default -1) are
            // passed straight through to FindSNSTask. The callback gets null when nothing is
            // found.
            val task = FindSnsAction(snsId, callback, loadPraiseList, loadLastComment, loadContent, isNeedReCalculate, loadNumberOfCommentList, loadCommentList)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        fun querySNSList(
            specificPubUserId: String,
            queryIncludePrivate: Boolean,
            loadContent: Boolean,
            currentTime: Long,
            loadNumberOfCommentList: Int,
            otherCondition: String,
            runInCurrentThread: Boolean,
            callback: (List<SNSEntity>?) -> Unit
        ) {
            // queryIncludePrivate, specificPubUserId and currentTime shape the query inside
            // QuerySNSListTask. otherCondition is raw SQL text with no bound arguments.
            val task = SnsListQuery(queryIncludePrivate, specificPubUserId, otherCondition, loadNumberOfCommentList, loadContent, currentTime, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        fun querySNSMediaList(
            snsId: String,
            runInCurrentThread: Boolean,
            callback: (List<SNSMediaEntity>?) -> Unit
        ) {
            // Loads the media rows attached to snsId.
            val task = SnsMediaListQuery(snsId, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        fun querySNSCommentMediaList(
            snsId: String,
            specificCommentId: String,
            loadPraiseList: Boolean,
            isNeedReCalculate: Boolean,
            currentTime: Long,
            loadNumberOfPraiseList: Int,
            runInCurrentThread: Boolean,
            callback: (List<SNSMediaEntity>?) -> Unit
        ) {
            // specificCommentId narrows the media rows to one comment of snsId. The praise-list
            // flags and loadNumberOfPraiseList are passed through to the task.
            val task = CommentMediaListQuery(specificCommentId, snsId, loadPraiseList, loadNumberOfPraiseList, isNeedReCalculate, currentTime, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        /**
         * Runs synchronously on the calling thread and fills the given comment object in place
         * instead of using a callback.
         */
        fun loadSNSCommentPraiseList(snsCommentEntity: SNSCommentEntity) {
            val table = DaoKeys.SnsPraiseColumns.SnsPraiseTable
            // Both values are bound through safeArgs in placeholder order: snsId first, then the
            // comment's _id. Rows come back newest first by the time column.
            val praiseList: MutableList<SNSPraiseEntity> = IMDatabaseHelper.queryList(
                table,
                SNSPraiseEntity::class.java,
                selectNames = "",
                selectCondition = """
                WHERE ${table.columnSnsIdField} = ? AND ${table.columnCommentIdField} = ? ORDER BY ${table.columnTimeField} DESC
                """.trimIndent(),
                safeArgs = arrayOf(
                    snsCommentEntity.snsId,
                    snsCommentEntity._id
                )
            )
            // The previous praise_List is always replaced. A comment with no praises gets whatever
            // list queryList returns for no rows.
            snsCommentEntity.Praise_List = praiseList
        }

        fun querySNSNotificationCount(
            runOnUiThread: Boolean,
            runInCurrentThread: Boolean,
            callback: (Long?) -> Unit
        ) {
            // runInCurrentThread goes into the task, and runOnUiThread is the first argument to
            // executeTask.
            val task = SnsNotificationCountQuery(runInCurrentThread, callback);
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        fun querySNSNotificationList(
            runInCurrentThread: Boolean,
            needLoadObject: Boolean,
            runOnUiThread: Boolean,
            startNotificationId: Long,
            requestNumberOfNotification: Int,
            otherCondition: String = "",
            selectionArgs: Array<String>? = null,
            callback: (List<SNSNotification>?) -> Unit
        ) {
            // Here the roles are reversed: runOnUiThread goes into the task, and
            // runInCurrentThread is the first argument to executeTask. selectionArgs must match
            // the ? placeholders in otherCondition.
            val task = SnsNotificationListQuery(needLoadObject, otherCondition, requestNumberOfNotification, runOnUiThread, startNotificationId, selectionArgs, callback);
            TimSdk.executeTask(runInCurrentThread, false, task);
        }

        /**
         * Runs synchronously and returns the _id of the single notification matching all four
         * keys.
         */
        fun queryExistSNSNotificationId(
            snsId: String,
            targetType: Int,
            commentId: String,
            operateUserId: String
        ): Long {
            // -1 is the result both when no row matches and when more than one row matches.
            var result: Long = -1

            val table = DaoKeys.SnsNotificationColumns.SnsNotificationTable
            //find notification id
            val condition = """
                WHERE ${table.columnSnsIdField} = ? AND ${table.columnTargetField} = ? AND ${table.columnCommentIdField} = ? AND ${table.columnOperateUserIdField} = ?
            """.trimIndent()

            // The arguments must stay in the same order as the placeholders: snsId, targetType as
            // text, commentId, operateUserId.
            val args = arrayOf(
                snsId,
                targetType.toString(),
                commentId,
                operateUserId
            )

            val notificationList: MutableList<SNSNotification> = IMDatabaseHelper.queryList(
                table,
                SNSNotification::class.java,
                selectCondition = condition,
                safeArgs = args
            )

            // An empty list leaves result at -1 without logging.
            if (notificationList.isNotEmpty()) {
                // Only an exact single match is trusted. For example, two matching rows are logged
                // with ListSize 2 and give -1 rather than either id.
                result = if (notificationList.size == 1) {
                    notificationList[0]._id
                } else {
                    TimLogger.log(msg = "queryExistSNSNotificationId snsId $snsId target $targetType commentId $commentId ==> ListSize ${notificationList.size}")
                    -1
                }
            }

            return result
        }

        fun findSNSDashBoard(
                snsId: String,
                runInCurrentThread: Boolean,
                callback: (SNSDashBoard?) -> Unit
        ) {
            // The callback gets the dashboard row for snsId, or null.
            val task = FindSnsDashBoardAction(snsId, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        fun queryMyDashBoard(
                runOnUiThread: Boolean,
                withLocked: Boolean,
                currentTime: Long,
                startIndex: Int,
                otherCondition: String,
                runInCurrentThread: Boolean,
                callback: (List<SNSDashBoard>?) -> Unit
        ) {
            // startIndex, withLocked and currentTime are passed straight to the task.
            // otherCondition is raw SQL text with no bound arguments.
            val task = QueryMyDashBoardAction(runOnUiThread, otherCondition, startIndex, withLocked, currentTime, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        fun queryMyDashBoardBetween(
                boardUserId: String,
                from: Long,
                to: Long,
                runInCurrentThread: Boolean,
                callback: (List<SNSDashBoard>?) -> Unit
        ) {
            // from and to bound the time range for boardUserId. Whether the ends are inclusive
            // depends on the task.
            val task = QueryMyDashBoardBetweenAction(boardUserId, from, to, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        fun querySNSBetween(
                pubUserId: String,
                from: Long,
                to: Long,
                runInCurrentThread: Boolean,
                callback: (List<SNSEntity>?) -> Unit
        ) {
            // This is the SNS counterpart of queryMyDashBoardBetween, filtering posts by pubUserId
            // within from..to.
            val task = QuerySnsBetweenAction(pubUserId, from, to, callback)
            TimSdk.executeTask(runInCurrentThread, false, task)
        }

        @JvmStatic
        fun updateOAuthInfoValue(oauthId: String, tokenExpiresIn: Long): Boolean {
            val table = DaoKeys.OAuthInfoColumns.OAuthInfoTable
            //更新参数
            val newValues = ContentValues()
            // Only the expires column is written. All other columns of the row keep their values.
            newValues.put(table.columnLastActiveTimeField.toString(), tokenExpiresIn)

            val tableName = table.getTableName()
            // The primary column's string form becomes the column name, and oauthId is bound to
            // the ? placeholder.
            val whereClause = table.getPrimaryColumn().toString() + " =?"

            // The Boolean comes straight from IMDatabaseHelper.update.
            return IMDatabaseHelper.update(
                tableName, whereClause, newValues, arrayOf<Any>(
                    oauthId
                )
            )
        }

        /**
         * Runs synchronously. Which rows are deleted is decided entirely by
         * DeleteOldOAuthInfoTask, using deviceId, maxCount, expiresIn and the 30-minute flag.
         */
        fun deleteOldOAuthInfo(
            deviceId: String,
            maxCount: Int,
            expiresIn: Long,
            has30MinExpireRule: Boolean
        ): Boolean {
            val table = DaoKeys.OAuthInfoColumns.OAuthInfoTable

            val task = DeleteOldOAuthInfoTask(
                table,
                has30MinExpireRule,
                deviceId,
                maxCount,
                expiresIn
            )

            // The null and "" arguments leave the selection to the task instead of a plain WHERE
            // clause.
            val taskExecuteSuccess = IMDatabaseHelper.deleteWithTask(
                table,
                null,
                "",
                task
            )

            // This if/return pair returns exactly taskExecuteSuccess.
            if (taskExecuteSuccess) {
                return true
            }
            return false
        }

        fun queryOAuthInfoList(
                deviceId: String,
                maxCount: Int,
                startIndex: Int = 100
        ): MutableList<OAuthInfo> {
            val table = DaoKeys.OAuthInfoColumns.OAuthInfoTable

            // Runs synchronously. The three safeArgs fill the placeholders in order: the device id
            // column, the type column, then LIMIT. OFFSET is fixed at 0 and rows come newest first
            // by the time column.
            return IMDatabaseHelper.queryList(
                    table,
                    OAuthInfo::class.java,
                    selectNames = "",
                    selectCondition = """
                WHERE ${table.columnDeviceIdField} = ? AND ${table.columnTypeField} = ? ORDER BY ${table.columnLoginTimeField} DESC LIMIT ? OFFSET 0
            """.trimIndent(),
                    safeArgs = arrayOf(
                            deviceId,
                            maxCount.toString(),
                            startIndex.toString()
                    )
            )
        }

        /**
         * Runs synchronously. DeleteAllOtherDeviceOAuthInfoTask receives currentDeviceId and
         * decides which rows to remove.
         */
        fun deleteAllOtherDeviceOAuthInfo(currentDeviceId: String): Boolean {
            val table = DaoKeys.OAuthInfoColumns.OAuthInfoTable
            val task = DeleteAllOtherDeviceOAuthInfoTask(table, currentDeviceId)

            // The result of deleteWithTask is returned unchanged.
            return IMDatabaseHelper.deleteWithTask(
                    table,
                    null,
                    "",
                    task
            )
        }

        fun queryMessageListOfSystemSession(
                isStatusReadState: Boolean,
                hasStartId: Boolean,
                startId: Long,
                loadMoreMessageType: Int,
                otherCondition: String,
                runOnUiThread: Boolean,
                runInCurrentThread: Boolean,
                callback: (List<BaseTMessage>?) -> Unit
        ) {
            // Fixes the session to DaoKeys.systemMsgSessionId, with descOrder and isGroupChat set
            // to false. Because it goes through queryMessageList, no safe arguments are bound.
            queryMessageList(DaoKeys.systemMsgSessionId, false, isStatusReadState, hasStartId, startId, loadMoreMessageType, false, otherCondition, runOnUiThread, runInCurrentThread, callback)
        }

        /**
         * This overload marks a single notification by its numeric id.
         */
        fun markSNSNotificationHasRead(runOnUiThread: Boolean, notificationId: Long, callback: ((Boolean?) -> Unit)?) {
            val task = MarkSnsNotificationReadAction(notificationId, callback);
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        /**
         * This overload takes a String snsId and marks notifications through
         * MarkSNSNotificationBySnsIdTask. The parameter type alone decides which overload runs.
         */
        fun markSNSNotificationHasRead(runOnUiThread: Boolean, snsId: String, callback: ((Boolean?) -> Unit)?) {
            val task = MarkSnsNotificationReadBySnsIdAction(snsId, callback);
            TimSdk.executeTask(runOnUiThread, false, task)
        }

        /**
         * No callback is offered, so callers cannot observe the outcome.
         */
        fun userCancelPraiseSNS(userId: String, snsId: String, isNeedReCalculate: Boolean) {
            val praiseTable = DaoKeys.SnsPraiseColumns.SnsPraiseTable
            val cancelPraiseTask = UserCancelPraiseSnsDeleteTask(
                    praiseTable,
                    userId,
                    snsId
            )

            // The delete task is wrapped in a runner that is given the same praise table.
            // isNeedReCalculate is passed as the first argument to executeTask.
            val editor = UserCancelPraiseSnsTask(praiseTable, cancelPraiseTask)
            TimSdk.executeTask(isNeedReCalculate, false, editor)
        }

        fun userCancelPraiseSNSComment(
                userId: String,
                snsId: String,
                commentId: String,
                needEditor: Boolean
        ) {
            val praiseTable = DaoKeys.SnsPraiseColumns.SnsPraiseTable
            val cancelPraiseCommentTask = UserCancelPraiseSnsCommentDeleteTask(
                    praiseTable,
                    userId,
                    snsId,
                    commentId
            )

            // Same wrapping as userCancelPraiseSNS, with commentId narrowing the praise rows to
            // one comment. needEditor is the first argument to executeTask.
            val editor = UserCancelPraiseSnsCommentTask(praiseTable, cancelPraiseCommentTask)
            TimSdk.executeTask(needEditor, false, editor)
        }

        /**
         * Removes the praises of one comment of snsId through a task wrapped in a runner. editor
         * is the first argument to executeTask.
         */
        fun deleteSNSCommentPraiseList(snsId: String, commentId: String, editor: Boolean) {
            val table = DaoKeys.SnsPraiseColumns.SnsPraiseTable
            val task = DeleteSNSCommentPraiseListTask(table, snsId, commentId)

            val runner = DeleteSnsCommentPraiseAction(table, task)
            TimSdk.executeTask(editor, false, runner)
        }

        /**
         * Same pattern for the praises tied to snsId as a whole, with no comment filter.
         */
        fun deleteSNSPraiseList(snsId: String, editor: Boolean) {
            val table = DaoKeys.SnsPraiseColumns.SnsPraiseTable
            val task = DeleteSNSPraiseListTask(table, snsId)

            val runner = DeleteSnsPraiseAction(table, task)
            TimSdk.executeTask(editor, false, runner)
        }

        /**
         * Works on SnsCommentColumns and removes the comments of snsId through
         * DeleteSNSAllCommentListTask wrapped in its runner.
         */
        fun deleteSNSAllCommentList(snsId: String, editor: Boolean) {
            val table = DaoKeys.SnsCommentColumns.SnsCommentTable
            val task = DeleteSNSAllCommentListTask(table, snsId)

            val runner = DeleteSNSAllCommentListTaskRunner(table, task)
            TimSdk.executeTask(editor, false, runner)
        }

        /**
         * specificCommentId is passed first to the task, before the table and snsId. editores is
         * the first argument to executeTask.
         */
        fun deleteSNSAllCommentMediaList(snsId: String, specificCommentId: String, editores: Boolean) {
            val table = DaoKeys.SnsMediaColumns.SnsMediaTable
            val task = DeleteSNSAllCommentMediaListTask(specificCommentId, table, snsId)

            val runner = DeleteSNSAllCommentMediaListRunner(table, task)
            TimSdk.executeTask(editores, false, runner)
        }

        /**
         * Uses the media table for snsId and follows the same task-in-runner pattern as the other
         * SNS deletions.
         */
        fun deleteSNSMediaList(snsId: String, editor: Boolean) {
            val table = DaoKeys.SnsMediaColumns.SnsMediaTable
            val task = DeleteSNSMediaListTask(table, snsId)

            val runner = DeleteSnsMediaAction(table, task)
            TimSdk.executeTask(editor, false, runner)
        }

        /** The companion itself, as callers name it. */
        val shared: Companion get() = this

        /**
         * One group chat, fetched from the server when needRefresh (getChatGroupInfo stores the
         * answer as a session), else read from the local table with its members, on a worker
         * thread. canNotify tells the group listeners about a fetched group. The callback runs on
         * the main thread, with null when the group can't be had.
         */
        fun loadGroupChat(groupId: String, needRefresh: Boolean, canNotify: Boolean, callback: (GroupChat?) -> Unit) {
            if (!needRefresh) {
                findChatGroup(groupId, true, true) { group -> TimSdk.getMainHandler().post { callback(group) } }
                return
            }
            TimSdk.getChatGroupInfo(groupId, object : RequestCallback<GroupChat?>() {
                override fun onResultOnUiThread(errorCode: Int, o: GroupChat?) {
                    val group = if (errorCode == ResponseCode.Result_OK) o else null
                    if (canNotify && group != null) TimSdk.notifyChatGroupChanged(group)
                    callback(group)
                }
            })
        }

        /**
         * The current user's friends, fetched from the server when needRefresh (getFriendGroups
         * stores them), else read from the local table on a worker thread. canNotify tells the
         * user listeners about fetched friends. The callback runs on the main thread, with an
         * empty list on failure.
         */
        fun loadFriends(needRefresh: Boolean, canNotify: Boolean, callback: (List<Friend>) -> Unit) {
            if (!needRefresh) {
                queryAllFriend(true, true) { friends -> TimSdk.getMainHandler().post { callback(friends ?: emptyList()) } }
                return
            }
            TimSdk.getFriendGroups(object : RequestCallback<List<FriendGroup>>() {
                override fun onResultOnUiThread(errorCode: Int, o: List<FriendGroup>?) {
                    val friends = if (errorCode == ResponseCode.Result_OK) o?.flatMap { it.FriendList ?: emptyList() } ?: emptyList() else emptyList()
                    if (canNotify && friends.isNotEmpty()) TimSdk.notifyImUsersUpdated(friends.mapNotNull { it.uinfo })
                    callback(friends)
                }
            })
        }
    }

}
