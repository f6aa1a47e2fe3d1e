/*
 * Removes a member from the group's member table.
 */
package com.zenvafen.timsdk.dao

internal class DeleteGroupMemberTask(private val sessionId: String, private val memberUserId: String, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.GroupMemberColumns.GroupMemberTable
        // sessionId goes to delete here, so the row keyed by memberUserId is removed from that
        // session's member table, the table DeleteChatGroupTask drops by the same id.
        val result = IMDatabaseHelper.delete(table, null, sessionId) { mutableListOf("${table.getPrimaryColumn()} = ?", memberUserId) }
        callback?.invoke(result)
    }
}
