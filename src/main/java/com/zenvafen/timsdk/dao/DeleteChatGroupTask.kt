/*
 * Deletes a group chat row, its member table and its message table.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk

internal class DeleteChatGroupTask(private val groupId: String, private val runOnUiThread: Boolean, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.GroupChatColumns.GroupChatTable
        val result = IMDatabaseHelper.delete(table, null, "") { mutableListOf("${table.getPrimaryColumn()} = ?", groupId) }
        // the member and message tables are named from the group's session id
        val sessionId = DaoKeys.toSessionId(groupId)
        IMDatabaseHelper.deleteTable(DaoKeys.GroupMemberColumns.GroupMemberTable, sessionId)
        IMDatabaseHelper.deleteTable(DaoKeys.GroupChatMessageColumns.GroupChatMessageTable, sessionId)
        if (runOnUiThread) TimSdk.mainHandler.post { callback?.invoke(result) } else callback?.invoke(result)
    }
}
