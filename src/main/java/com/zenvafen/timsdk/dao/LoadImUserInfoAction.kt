/*
 * Reads one ImUser by primary key and reports the row, or null when none exists, to an optional
 * callback.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.dao.DaoKeys.ImUserColumns
import com.zenvafen.timsdk.entity.ImUser

class LoadImUserInfoAction (
        private val userId: String,
        private val callback: ((ImUser?) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val imUserTable = DaoKeys.ImUserColumns.ImUserTable
        // The query runs even when callback is null, and the result is then dropped.
        val userList = IMDatabaseHelper.queryEntities(imUserTable, ImUser::class.java, tableName = "",
                whereCondtion = "WHERE ${imUserTable.getPrimaryColumn()} = ?", whereParams = arrayOf(userId))

        if (userList.isNotEmpty()) {
            this.callback?.invoke(userList[0])
        } else {
            this.callback?.invoke(null)
        }
    }
}
