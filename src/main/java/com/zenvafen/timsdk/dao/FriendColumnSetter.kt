package com.zenvafen.timsdk.dao

import android.database.Cursor
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendType

internal object FriendColumnSetter : (Friend, DaoKeys.ColumnField<*, *>, Cursor) -> Boolean {
    override fun invoke(friend: Friend, column: DaoKeys.ColumnField<*, *>, cursor: Cursor): Boolean {
        var invoked = false

        if (column == DaoKeys.FriendColumns.FriendTable.columnTypeField) {
            val value = (column as DaoKeys.ColumnField<Any?, Any?>).fromDbValue(cursor.getInt(cursor.getColumnIndex(column.getPrimaryColumn())))
            friend.fr_type = value as? FriendType
            invoked = true
        }

        return invoked
    }
}
