/*
 * Sets the read flag to 1 on every notification row whose post id column equals snsId, so one call
 * can mark several rows read. It then passes the Boolean from updateRows to the optional callback.
 */
package com.zenvafen.timsdk.dao

import android.content.ContentValues
import com.zenvafen.timsdk.dao.DaoKeys.SnsNotificationColumns
import com.zenvafen.timsdk.putInt

class MarkSnsNotificationReadBySnsIdAction (
        private val snsId: String,
        private val callback: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val snsNotificationTable = DaoKeys.SnsNotificationColumns.SnsNotificationTable
        val result = IMDatabaseHelper.updateRows(tableName = snsNotificationTable.tableName(),
                whereClause = "${snsNotificationTable.columnSnsIdField}=?",
                updateValues = ContentValues().putInt("${snsNotificationTable.columnIsReadField}", 1),
                whereVars = arrayOf(this.snsId))
        this.callback?.invoke(result)
    }
}
