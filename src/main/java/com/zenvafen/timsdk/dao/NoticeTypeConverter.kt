/*
 * Stores a favorite's type in the VARCHAR(30) type column as the string from serialize(), and
 * rebuilds it by calling deserialize on TMessageType.Text.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.GsonEnum
import com.zenvafen.timsdk.entity.TMessageType
import java.lang.reflect.Field

/*
 * 消息类型转换
 */
class NoticeTypeConverter(field: Field, table: FavoriteTable): TableManagerColumn<GsonEnum<TMessageType>, String>("type", "VARCHAR(30)", field, table) {
    override fun fromDbValue(value: String?): GsonEnum<TMessageType>? {
        // Expects a non-null column value; null throws.
        return TMessageType.Text.deserialize(value!!)
    }
    override fun toDbValue(entity: GsonEnum<TMessageType>?): String? {
        return entity?.serialize()
    }
}
