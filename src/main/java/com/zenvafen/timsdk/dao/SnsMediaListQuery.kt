/*
 * Loads every media row whose id begins with the given post id followed by an underscore, sorted
 * by time. The message-type column gets custom decoding, and the result goes to the callback.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.TMessageType

internal class SnsMediaListQuery (
    private val snsId: String,
    private val callback: (List<SNSMediaEntity>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val tableSchema = DaoKeys.SnsMediaColumns.SnsMediaTable
        // An exact prefix compare is used here. For snsId "abc" the clause is SUBSTR(id,1,4) =
        // "abc_", so ids like "abcd_1" do not match.
        val where =
            "WHERE SUBSTR(${tableSchema.columnIdField},1,${snsId.length + 1}) = ? ORDER BY ${tableSchema.columnTimeField}"
        val whereArgs = arrayOf("${snsId}_")
        val list = IMDatabaseHelper.queryWithSafeArgs(
            tableSchema,
            SNSMediaEntity::class.java,
            "",
            where,
            whereArgs
        ) { entity, field, cursor ->
            if (field == tableSchema.columnTypeField) {
                // Only the type column is decoded here, through the field's own converter, with
                // the result cast to TMessageType. A failed conversion or cast is logged, and
                // entity.type is left unset.
                val columnIndex = cursor.getColumnIndex(field.getPrimaryColumn())
                val fromDbValue = cursor.getString(columnIndex)
                try {
                    entity.Type = (field as DaoKeys.ColumnField<Any?, Any?>).fromDbValue(fromDbValue) as TMessageType
                } catch (e: Exception) {
                    TimSdkLog.error(msg = "querySNSMediaList() Type = $fromDbValue", exception = e)
                }
                true
            } else {
                false
            }
        }
        callback.invoke(list)
    }

}
