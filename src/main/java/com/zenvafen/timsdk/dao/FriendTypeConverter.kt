/*
 * Stores a FriendType in the INTEGER type column as its enum ordinal and reads it back by indexing
 * values().
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.FriendType
import com.zenvafen.timsdk.entity.GsonEnum
import java.lang.reflect.Field

class FriendTypeConverter(field: Field, table: FriendTable): TableManagerColumn<GsonEnum<FriendType>, Int>("type", "INTEGER", field, table){
    override fun fromDbValue(value: Int?): GsonEnum<FriendType>? {
        return value?.let {
            // Null or negative values read back as null; for example, 1 gives the second declared
            // FriendType.
            if (it >= 0) {
                FriendType.values()[it]
            } else {
                null
            }
        }
    }
    override fun toDbValue(entity: GsonEnum<FriendType>?): Int?
    {
        // Any GsonEnum that is not a FriendType is written as null.
        return (entity as? FriendType)?.ordinal
    }
}
