/*
 * Sets one user's state byte in the user table, matching the row by its id column. It then passes
 * the helper's Boolean result to the optional callback.
 */
package com.zenvafen.timsdk.dao

import android.content.ContentValues
import com.zenvafen.timsdk.putByte

internal class SyncFriendStateTask(private val state: Byte,
                                   private val userId: String,
                                   private val callback: ((Boolean) -> Unit)?) : () -> Unit {
    /**
     * Lets the task run wherever a plain () -> Unit is expected.
     */
    override fun invoke() {
        execute()
    }

    fun execute() {
        val result = IMDatabaseHelper.update(DaoKeys.ImUserColumns.ImUserTable.getTableName(),
                "${DaoKeys.ImUserColumns.ImUserTable.columnIdField}=?",
                ContentValues().putByte(DaoKeys.ImUserColumns.ImUserTable.columnStateField.toString(), state), arrayOf(userId))
        callback?.invoke(result)
    }
}
