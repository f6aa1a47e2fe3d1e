/*
 * Column hook that QueryIMFavoriteDataListAction passes to IMDatabaseHelper.queryListWithReader.
 * It reads the favorite type column as a string and converts it into a TMessageType through the
 * column's own fromDbValue.
 */
package com.zenvafen.timsdk.dao

import android.database.Cursor
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.IMFavoriteData
import com.zenvafen.timsdk.entity.TMessageType

/** Reads the type column itself; returns true when the column was handled here. */
internal object FavoriteDataColumnReader : (IMFavoriteData, DaoKeys.ColumnField<*, *>, Cursor) -> Boolean {
    override fun invoke(entity: IMFavoriteData, column: DaoKeys.ColumnField<*, *>, cursor: Cursor): Boolean {
        if (column == DaoKeys.FavoriteColumns.FavoriteTable.columnTypeField) {
            // The value is read by the column's primary name. A failed conversion or cast is
            // caught and logged, and entity.type keeps its previous value.
            val dbValue = cursor.getString(cursor.getColumnIndex(column.getPrimaryColumn()))
            try {
                entity.type = (column as DaoKeys.ColumnField<Any?, Any?>).fromDbValue(dbValue) as TMessageType
            } catch (e : Exception) {
                TimSdkLog.error(msg = "queryIMFavoriteDataList() type = $dbValue", exception = e)
            }
            // Returns true even after a failed conversion.
            return true
        }
        return false
    }
}
