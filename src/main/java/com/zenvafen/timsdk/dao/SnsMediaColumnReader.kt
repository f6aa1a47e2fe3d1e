/*
 * Column hook for SNS media rows. It turns the stored type string into a TMessageType through the
 * column's fromDbValue and returns false for every other column.
 */
package com.zenvafen.timsdk.dao

import android.database.Cursor
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.TMessageType

/** Reads the media type column; returns true when the column was handled here. */
internal object SnsMediaColumnReader : (SNSMediaEntity, DaoKeys.ColumnField<*, *>, Cursor) -> Boolean {
    override fun invoke(entity: SNSMediaEntity, column: DaoKeys.ColumnField<*, *>, cursor: Cursor): Boolean {
        if (column == DaoKeys.SnsMediaColumns.SnsMediaTable.columnTypeField) {
            val dbValue = cursor.getString(cursor.getColumnIndex(column.getPrimaryColumn()))
            try {
                // A failed conversion or cast is logged, and entity.type keeps its previous value.
                entity.Type = (column as DaoKeys.ColumnField<Any?, Any?>).fromDbValue(dbValue) as TMessageType
            } catch (e : Exception) {
                TimSdkLog.error(msg = "querySNSCommentMediaList() Type = $dbValue", exception = e)
            }
            // Returns true even after a failed conversion.
            return true
        }
        return false
    }

}
