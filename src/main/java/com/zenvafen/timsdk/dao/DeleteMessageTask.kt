/*
 * Deletes one message of a friend or group session by its id.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys.ChatMessageColumns
import com.zenvafen.timsdk.dao.DaoKeys.GroupChatMessageColumns

internal class DeleteMessageTask(private val isGroupChat: Boolean, private val sessionId: String, private val msgId: String, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        // The table comes from isGroupChat, not from the session's type as in
        // DeleteAllMessageWithTableTask, so the caller must pass the flag that matches sessionId.
        val table: DaoKeys.TableSchema = if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable else DaoKeys.ChatMessageColumns.ChatMessageTable
        // sessionId selects the session's table and msgId matches its primary column; the callback
        // runs on the invoking thread.
        val result = IMDatabaseHelper.delete(table, null, sessionId) { mutableListOf("${table.getPrimaryColumn()} = ?", msgId) }
        callback?.invoke(result)
    }
}
