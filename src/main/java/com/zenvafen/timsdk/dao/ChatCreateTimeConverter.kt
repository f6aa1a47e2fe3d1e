/*
 * Maps a group chat message's createTime between a Date and epoch milliseconds; a null Date is
 * written as 0, and 0 or null reads back as null.
 */
package com.zenvafen.timsdk.dao

import java.lang.reflect.Field
import java.util.Date

/*
 * 消息时间转换
 */
class ChatCreateTimeConverter(field: Field, table: GroupChatMessageTable): TableManagerColumn<Date, Long>("createTime", "INTEGER", field, table) {
    override fun fromDbValue(value: Long?): Date? {
        return value?.takeIf { it != 0L }?.let { Date(it) }
    }
    override fun toDbValue(entity: Date?): Long? {
        return entity?.let { it.time} ?: 0
    }
}
