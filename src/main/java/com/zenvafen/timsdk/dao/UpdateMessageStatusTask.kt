/*
 * Changes the state of one message row, matched by its primary key. The target is the group or
 * one-to-one message table, whose name is built from sessionId. The helper's Boolean result goes
 * to the optional callback.
 */
package com.zenvafen.timsdk.dao

import android.content.ContentValues
import com.zenvafen.timsdk.dao.DaoKeys.ChatMessageColumns
import com.zenvafen.timsdk.dao.DaoKeys.GroupChatMessageColumns

internal class UpdateMessageStatusTask(private val isGroupChat: Boolean,
                                       private val sessionId: String,
                                       private val msgId: String,
                                       private val callback: ((Boolean) -> Unit)?,
                                       private val msgState: Int) : () -> Unit {
    override fun invoke() {
        execute()
    }

    fun execute() {
        // isGroupChat decides which message table the update targets.
        val tb =
                if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable else DaoKeys.ChatMessageColumns.ChatMessageTable
        val values = ContentValues()
        values.put(DaoKeys.ChatMessageColumns.ChatMessageTable.columnStateField.toString(), msgState)
        val result = IMDatabaseHelper.update(tb.getTableName(sessionId),
                "${tb.getPrimaryColumn()} = ?", values, arrayOf(msgId))
        callback?.invoke(result)
    }

}
