/*
 * Column hook that QuerySnsBetweenAction passes to queryListWithReader. It converts list columns
 * through their fromDbValue and stores the result in the entity's allow or shield uid list.
 */
package com.zenvafen.timsdk.dao

import android.database.Cursor
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.SNSEntity

/** Reads the uid list columns of an SNS entry; returns true for every list column. */
internal object SnsColumnReader : (SNSEntity, DaoKeys.ColumnField<*, *>, Cursor) -> Boolean {
    override fun invoke(entity: SNSEntity, column: DaoKeys.ColumnField<*, *>, cursor: Cursor): Boolean {
        // Any ListColumnField is claimed. One other than the two known columns is read but never
        // stored.
        if (column is DaoKeys.ListColumnField) {
            val dbValue = cursor.getString(cursor.getColumnIndex(column.getPrimaryColumn()))
            try {
                val table = DaoKeys.SnsColumns.SnsTable
                if (column == table.columnAllowUidListField) {
                    val tmp = column.fromDbValue(dbValue)
                    // The !! throws when the conversion yields null. The exception is caught below
                    // and logged, and the entity's list keeps its previous value.
                    entity.Allow_Uid_List = tmp!!
                } else if (column == table.columnShieldUidListField) {
                    val tmp = column.fromDbValue(dbValue)
                    entity.Shield_Uid_List = tmp!!
                }
            } catch (e : Exception) {
                TimSdkLog.error(msg = "querySNSBetween() Type = $dbValue", exception = e)
            }
            // Returns true even after a failed conversion.
            return true
        }
        return false
    }

}
