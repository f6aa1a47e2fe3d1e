/*
 * Keeps birthDay as a numeric string and stores that number times 1000. Reading divides by 1000,
 * so "1500" is stored as 1500000 and reads back as "1500".
 */
package com.zenvafen.timsdk.dao

import java.lang.reflect.Field

class UserBirthDayConverter(field: Field, table: ImUserTable): TableManagerColumn<String, Long>("birthDay", "INTEGER", field, table) {
    override fun fromDbValue(value: Long?): String {
        return value?.let {
            "${ it / 1000 }"
        } ?: ""
    }

    override fun toDbValue(entity: String?): Long? {
        // Null, empty or non-integer text is stored as 0, which reads back as "0".
        return entity?.takeIf { it.run {
            isNotEmpty()
                    && matches("-?[0-9]+".toRegex())
        } }?.toLong()?.let { it * 1000} ?: 0
    }
}
