/*
 * Contract for enums that convert to and from strings. An unmatched string may give null.
 */
package com.zenvafen.timsdk.entity

interface GsonEnum<E> {
    fun serialize(): String
    fun deserialize(jsonEnum: String): E?
}
