/*
 * Maps the Time column between a Date and INTEGER epoch milliseconds; a null Date is written as 0,
 * and 0 reads back as null.
 */
package com.zenvafen.timsdk.dao

import java.lang.reflect.Field
import java.util.Date

class TagTimeConverter(field: Field, table: SnsPraiseTable): TableManagerColumn<Date, Long>("Time", "INTEGER", field, table) {
    override fun fromDbValue(value: Long?): Date? {
        return value?.takeIf { it != 0L }?.let { Date(it) }
    }
    override fun toDbValue(entity: Date?): Long? {
        return entity?.let { it.time} ?: 0
    }
}
