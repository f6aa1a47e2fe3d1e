/*
 * Deletes a friend row.
 */
package com.zenvafen.timsdk.dao

/**
 * Deletes the friend row whose primary column equals contactId; the callback receives delete's
 * result on the thread that invoked the task.
 */
internal class DeleteFriendTask(private val contactId: String, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.FriendColumns.FriendTable
        val result = IMDatabaseHelper.delete(table, null, "") { mutableListOf("${table.getPrimaryColumn()} = ?", contactId) }
        callback?.invoke(result)
    }
}
