/*
 * Column hook that QueryMessageListAction passes to queryListWithReader. It reads the type column
 * of both one-to-one and group chat rows and converts the stored string into a TMessageType
 * through the column's fromDbValue.
 */
package com.zenvafen.timsdk.dao

import android.database.Cursor
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType

/** Reads the message type column of chat and group chat messages; returns true when handled. */
internal object MessageColumnReader : (TChatMessage, DaoKeys.ColumnField<*, *>, Cursor) -> Boolean {
    override fun invoke(entity: TChatMessage, column: DaoKeys.ColumnField<*, *>, cursor: Cursor): Boolean {
        if (column == DaoKeys.ChatMessageColumns.ChatMessageTable.columnTypeField || column == DaoKeys.GroupChatMessageColumns.GroupChatMessageTable.columnTypeField) {
            // A failed conversion or cast is logged, and entity.type keeps its previous value.
            val dbValue = cursor.getString(cursor.getColumnIndex(column.getPrimaryColumn()))
            try {
                entity.type = (column as DaoKeys.ColumnField<Any?, Any?>).fromDbValue(dbValue) as TMessageType
            } catch (e : Exception) {
                TimSdkLog.error(msg = "queryMessageList() msgType = $dbValue", exception = e)
            }
            // Returns true even after a failed conversion. Every other column goes back to the
            // caller through false.
            return true
        }
        return false
    }

}
