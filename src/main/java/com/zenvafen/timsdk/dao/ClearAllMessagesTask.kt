/*
 * Deletes every message of the session; the session's table stays.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys.ChatMessageColumns
import com.zenvafen.timsdk.dao.DaoKeys.GroupChatMessageColumns

/**
 * Anything other than a GroupChat, including a session that cannot be found, falls through to the
 * one-to-one chat message table.
 */
internal class ClearAllMessagesTask(private val runOnUiThread: Boolean, private val sessionId: String, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        val isGroup = TSessionManager.getSession(sessionId) is com.zenvafen.timsdk.entity.GroupChat
        val table: DaoKeys.TableSchema = if (isGroup) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable else DaoKeys.ChatMessageColumns.ChatMessageTable
        val result = IMDatabaseHelper.deleteAll(table, sessionId)
        // With runOnUiThread set, the result is posted to TimSdk.mainHandler and reaches the
        // callback later. Otherwise the callback runs at once on the thread that called invoke.
        if (runOnUiThread) TimSdk.mainHandler.post { callback?.invoke(result) } else callback?.invoke(result)
    }
}
