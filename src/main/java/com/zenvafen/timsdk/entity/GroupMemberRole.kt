/*
 * Roles a member can hold. Parcels store the ordinal, so the order matters.
 */
package com.zenvafen.timsdk.entity

import androidx.annotation.Keep

@Keep
enum class GroupMemberRole {
    administrator,
    user,
    owner
}
