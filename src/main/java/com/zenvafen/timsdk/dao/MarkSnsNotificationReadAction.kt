/*
 * Sets the read flag to 1 on the notification whose id column equals snsNotificationId, then
 * passes the result of updateRows to the optional callback.
 */
package com.zenvafen.timsdk.dao

import android.content.ContentValues
import com.zenvafen.timsdk.dao.DaoKeys.SnsNotificationColumns
import com.zenvafen.timsdk.putInt

class MarkSnsNotificationReadAction (
        val snsNotificationId: Long,
        val callback: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val snsNotificationTable = DaoKeys.SnsNotificationColumns.SnsNotificationTable
        // The Long id is bound as a where argument, and the callback receives the Boolean from
        // updateRows unchanged.
        val result = IMDatabaseHelper.updateRows(tableName = snsNotificationTable.tableName(),
                whereClause = "${snsNotificationTable.columnIdField}=?",
                updateValues = ContentValues().putInt("${snsNotificationTable.columnIsReadField}", 1),
                whereVars = arrayOf(this.snsNotificationId))
        this.callback?.invoke(result)
    }
}
