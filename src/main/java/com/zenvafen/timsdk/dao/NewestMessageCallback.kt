package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.FriendCmd
import com.zenvafen.timsdk.entity.VoipCmd

internal class NewestMessageCallback(
    private val callback: (Long, BaseTMessage?) -> Unit,
    private val isGroupChat: Boolean,
    private val sessionId: String,
    private val isExcludeVoip: Boolean
) : (List<BaseTMessage>?) -> Unit {
    override fun invoke(it: List<BaseTMessage>?) {
        val refreshSessionUnReadCount = RefreshSessionUnReadCount(isGroupChat, sessionId, isExcludeVoip)
        if (it.isNullOrEmpty()) {
            refreshSessionUnReadCount.invoke(0)
            callback.invoke(0, null)
        } else {
            val message = it[0]
            val helper = IMDatabaseHelper.openHelper(TimSdk.deviceIdProvider)
            helper?.readableDatabase?.also { db ->
                // count the unread messages of the session
                val table = if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable else DaoKeys.ChatMessageColumns.ChatMessageTable
                val flagColumn = if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable.columnIsReadField else DaoKeys.ChatMessageColumns.ChatMessageTable.columnIsReadField
                val senderColumn = DaoKeys.ChatMessageColumns.ChatMessageTable.columnExtraDbTypeField
                val voipCondition = if (isExcludeVoip && !isGroupChat) " AND $senderColumn < ${VoipCmd.Voip_Call.extraDbType}" else ""
                val watchCondition = if (TimSdk.isWatch) " AND $senderColumn < ${FriendCmd.User_Friend_Invitation.extraDbType}" else ""

                val sql = "SELECT COUNT(*) FROM ${table.getTableName(sessionId)} WHERE $flagColumn = 0$voipCondition$watchCondition"
                db.query(sql)?.also { cs ->
                    cs.moveToFirst()
                    if (cs.count > 0) {
                        val unReadCount = cs.getLong(0)
                        refreshSessionUnReadCount.invoke(unReadCount)
                        callback.invoke(unReadCount, message)
                    } else {
                        refreshSessionUnReadCount.invoke(0)
                        callback.invoke(0, message)
                    }
                    try {
                        cs.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
