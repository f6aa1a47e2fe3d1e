/*
 * Maps message createTime between a Date and INTEGER epoch milliseconds; a null Date is written as
 * 0, and 0 or null reads back as null.
 */
package com.zenvafen.timsdk.dao

import java.lang.reflect.Field
import java.util.Date

/*
 * 消息时间转换
 */
class MessageCreateTimeConverter(field: Field, table: MessageTable): TableManagerColumn<Date, Long>("createTime", "INTEGER", field, table) {
    override fun fromDbValue(value: Long?): Date? {
        return value?.takeIf { it != 0L }?.let { Date(it) }
    }
    override fun toDbValue(entity: Date?): Long? {
        return entity?.let { it.time} ?: 0
    }
}
