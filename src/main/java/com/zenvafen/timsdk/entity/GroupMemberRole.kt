/*
 * Roles a member can hold. Parcels store the ordinal, so the order matters.
 */
package com.zenvafen.timsdk.entity

import com.zenvafen.timsdk.utils.Keep2

@Keep2
enum class GroupMemberRole {
    administrator,
    user,
    owner
}
