/*
 * Friend kinds whose JSON form is the constant name, through GsonEnum's serialize and deserialize
 * pair.
 */
package com.zenvafen.timsdk.entity

import androidx.annotation.Keep

@Keep
enum class FriendType : GsonEnum<FriendType> {
    FR_IM,
    FR_Bind,
    FR_System,
    FR_Reverse,
    FR_System_ReadOnly;

    override fun serialize(): String {
        return name
    }

    /**
     * Matches the exact, case-sensitive name and returns null for any other string. Because this
     * is an instance method, any constant can be used to call it.
     */
    override fun deserialize(jsonEnum: String): FriendType? {
        return when(jsonEnum) {
            FR_IM.name -> FR_IM
            FR_System.name -> FR_System
            FR_Bind.name -> FR_Bind
            FR_System_ReadOnly.name -> FR_System_ReadOnly
            FR_Reverse.name -> FR_Reverse
            else -> null
        }
    }
}
