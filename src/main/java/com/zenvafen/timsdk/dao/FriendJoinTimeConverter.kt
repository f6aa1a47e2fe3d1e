/*
 * Maps a friend's joinTime between a Date and INTEGER epoch milliseconds; a null Date is written
 * as 0, and 0 reads back as null.
 */
package com.zenvafen.timsdk.dao

import java.lang.reflect.Field
import java.util.Date

class FriendJoinTimeConverter(field: Field, table: FriendTable): TableManagerColumn<Date, Long>("joinTime", "INTEGER", field, table) {
    override fun fromDbValue(value: Long?): Date? {
        return value?.takeIf { it != 0L }?.let { Date(it) }
    }
    override fun toDbValue(entity: Date?): Long? {
        return entity?.let { it.time} ?: 0
    }
}
