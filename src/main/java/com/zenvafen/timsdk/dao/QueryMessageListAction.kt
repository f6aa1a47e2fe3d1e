/*
 * Loads one page of one-to-one or group chat messages for a session in one of three modes: newest,
 * older than a time, or newer than a time. It builds the WHERE, ORDER BY and LIMIT text and runs
 * it through queryListWithReader, with MessageColumnReader reading the type column. It then puts
 * the result in the requested order and sets the recipient on one-to-one messages before calling
 * back. Only safeArgs are bound; criticalMsgTime, limit and otherCondition go into the SQL text
 * directly.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.VoipCmd

internal class QueryMessageListAction(private val isGroupChat: Boolean,
                                      private val isLastNew: Boolean,
                                      private val isExcludeVoip: Boolean,
                                      private val otherCondition: String,
                                      private val limit: Int,
                                      private val isBefore: Boolean,
                                      private val criticalMsgTime: Long,
                                      private val sessionId: String,
                                      private val safeArgs: Array<String>,
                                      private val isResultReverse: Boolean,
                                      private val callback: (List<BaseTMessage>) -> Unit): () -> Unit{
    override fun invoke() {
        // isGroupChat picks the table, the columns and the entity class together, so all of them
        // must stay in step.
        val table = if(isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable else DaoKeys.ChatMessageColumns.ChatMessageTable
        val createTimeColumn = if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable.columnCreateTimeField else DaoKeys.ChatMessageColumns.ChatMessageTable.columnCreateTimeField
        val typeColumn = if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable.columnExtraDbTypeField else DaoKeys.ChatMessageColumns.ChatMessageTable.columnExtraDbTypeField
        val sb = StringBuffer()
        // isLastNew takes priority over isBefore and ignores criticalMsgTime, since every row with
        // a create time of 0 or more qualifies.
        if (isLastNew) {
            sb.append("WHERE ").append(createTimeColumn).append(" >= 0")
            // Only one-to-one chats drop VoIP rows, by keeping types below Voip_Call.extraDbType.
            // Group chats ignore isExcludeVoip.
            if (isExcludeVoip && !isGroupChat) {
                sb.append(" AND ").append(typeColumn).append(" < ").append(VoipCmd.Voip_Call.extraDbType)
            }
            if (otherCondition.isNotEmpty()) {
                sb.append(" AND ").append(otherCondition)
            }
            sb.append(" ORDER BY ").append(createTimeColumn)
            // Descending order with a limit takes the newest rows, e.g. limit 20 yields the 20
            // latest messages, newest first.
            sb.append(" DESC LIMIT ").append(limit).append(" OFFSET 0")
        } else if (isBefore) {
            // The bound is strict, so a message at exactly criticalMsgTime is not returned again
            // when paging back.
            sb.append("WHERE ").append(createTimeColumn).append(" < ").append(criticalMsgTime)
            if (isExcludeVoip && !isGroupChat) {
                sb.append(" AND ").append(typeColumn).append(" < ").append(VoipCmd.Voip_Call.extraDbType)
            }
            if (otherCondition.isNotEmpty()) {
                sb.append(" AND ").append(otherCondition)
            }
            sb.append(" ORDER BY ").append(createTimeColumn)
            sb.append(" DESC LIMIT ").append(limit).append(" OFFSET 0")
        } else {
            // Ascending order takes the limit messages closest after criticalMsgTime, oldest
            // first.
            sb.append("WHERE ").append(createTimeColumn).append(" > ").append(criticalMsgTime)
            if (isExcludeVoip && !isGroupChat) {
                sb.append(" AND ").append(typeColumn).append(" < ").append(VoipCmd.Voip_Call.extraDbType)
            }
            if (otherCondition.isNotEmpty()) {
                sb.append(" AND ").append(otherCondition)
            }
            sb.append(" ORDER BY ").append(createTimeColumn)
            sb.append(" ASC LIMIT ").append(limit).append(" OFFSET 0")
        }
        val clazz: Class<out TChatMessage> = if (isGroupChat) TGroupChatMessage::class.java else TChatMessage::class.java
        val chatMsgList = IMDatabaseHelper.queryListWithReader(table, clazz, sessionId,
            sb.toString(), safeArgs, MessageColumnReader)
        // The callback is not invoked when the helper returns null.
        if (chatMsgList != null) {
            // Newest-first queries come back descending; flip them unless the caller wants it reversed
            if (isLastNew || isBefore) {
                if (!isResultReverse) chatMsgList.reverse()
            } else {
                // With isResultReverse false, all three modes end up oldest first.
                if (isResultReverse) chatMsgList.reverse()
            }

            if (chatMsgList.isNotEmpty()) {
                // convertSessionId runs once per page. Only one-to-one messages get its result as
                // their to field.
                val toId = DaoKeys.helper.convertSessionId(sessionId)
                for (msg in chatMsgList) {
                    if (!isGroupChat) {
                        msg.to = toId
                    }
                    // Runs for every message of either kind.
                    msg.checkIfNeedConvertRelativeField()
                }
            }

            callback(chatMsgList)
        }
    }

}
