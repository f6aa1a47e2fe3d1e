/*
 * Counts SNS notification rows, optionally only the unread ones where the read flag is 0, and
 * delivers the count to the callback. A raw COUNT(*) statement runs on the readable database.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk

internal class SnsNotificationCountQuery(
    private val checkUnReadState: Boolean,
    private val callback: (Long) -> Unit,

    ) : () -> Unit {
    override fun invoke() {
        // If the helper, the database or the cursor is null, the callback is never invoked.
        val myDatabaseHelper = IMDatabaseHelper.openHelper(TimSdk.deviceIdProvider)
        if (myDatabaseHelper != null) {
            val db = myDatabaseHelper.readableDatabase
            if (db != null) {
                // The leading space is needed because the fragment is joined straight onto the
                // table name.
                val where =
                    if (checkUnReadState) " WHERE ${DaoKeys.SnsNotificationColumns.SnsNotificationTable.columnIsReadField} = 0" else ""
                val sql_query =
                    "SELECT COUNT(*) FROM ${DaoKeys.SnsNotificationColumns.SnsNotificationTable.getTableName("")}$where"
                val cursor = db.query(sql_query)
                if (cursor != null) {
                    cursor.moveToFirst()
                    // COUNT(*) yields a single row, so the 0 fallback covers only a cursor that
                    // came back empty.
                    if (cursor.count > 0) {
                        callback.invoke(cursor.getLong(0))
                    } else {
                        callback.invoke(0)
                    }

                    try {
                        cursor.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

}
