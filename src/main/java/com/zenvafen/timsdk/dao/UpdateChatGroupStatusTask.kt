/*
 * Sets the is-exist flag on one group chat row, matched by the table's primary column. It then
 * reports the helper's Boolean result to the optional callback.
 */
package com.zenvafen.timsdk.dao

import android.content.ContentValues

internal class UpdateChatGroupStatusTask(private val groupId: String,
                                         private val callback: ((Boolean) -> Unit)?,
                                         private val isExist: Boolean) : () -> Unit {
    override fun invoke() {
        val group = DaoKeys.GroupChatColumns.GroupChatTable
        val values = ContentValues()
        values.put(group.columnIsExistField.toString(), isExist)
        val result = IMDatabaseHelper.update(group.getTableName(""), group.getPrimaryColumn().toString() + " =?", values,
                arrayOf(groupId))
        callback?.invoke(result)
    }
}
