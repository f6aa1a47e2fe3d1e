/*
 * Stores the Type column as the string from serialize(), and rebuilds it by calling deserialize on
 * TMessageType.Text.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.GsonEnum
import com.zenvafen.timsdk.entity.TMessageType
import java.lang.reflect.Field

class ReplyTypeConverter(field: Field, table: SnsMediaTable): TableManagerColumn<GsonEnum<TMessageType>, String>("Type", "VARCHAR(30)", field, table) {
    override fun fromDbValue(value: String?): GsonEnum<TMessageType>? {
        // Expects a non-null column value; null throws.
        return TMessageType.Text.deserialize(value!!)
    }
    override fun toDbValue(entity: GsonEnum<TMessageType>?): String? {
        return entity?.serialize()
    }
}
