/*
 * Marks every message of the session read.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys.ChatMessageColumns
import com.zenvafen.timsdk.dao.DaoKeys.GroupChatMessageColumns

internal class ClearSessionUnReadStateTask(private val runOnUiThread: Boolean, private val sessionId: String, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        // The table choice matches the delete task. Any session that is not a GroupChat, a missing
        // one included, uses the one-to-one message table.
        val isGroup = TSessionManager.getSession(sessionId) is com.zenvafen.timsdk.entity.GroupChat
        val table: DaoKeys.TableSchema = if (isGroup) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable else DaoKeys.ChatMessageColumns.ChatMessageTable
        val values = android.content.ContentValues()
        // Only the is-read column is set, and its name comes from the schema that matches the
        // session kind.
        values.put(if (isGroup) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable.columnIsReadField.toString() else DaoKeys.ChatMessageColumns.ChatMessageTable.columnIsReadField.toString(), true)
        // The filter picks rows whose isRead is 0. Any non-negative return from updateRows, zero
        // included, makes the result true.
        val result = IMDatabaseHelper.updateRows(table.getTableName(sessionId), "isRead = 0", values, null) >= 0
        if (runOnUiThread) TimSdk.mainHandler.post { callback?.invoke(result) } else callback?.invoke(result)
    }
}
