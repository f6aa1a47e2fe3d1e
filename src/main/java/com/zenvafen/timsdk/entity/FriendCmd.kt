/*
 * Maps each friend command to a fixed Long code and looks a command up from that code.
 */
package com.zenvafen.timsdk.entity

import androidx.annotation.Keep

@Keep
enum class FriendCmd(val extraDbType: Long) {
    User_Friend_Invitation(8388608L),
    User_Friend_Agree(12582912L),
    User_Friend_Reject(14680064L),
    User_Friend_Shield(15728640L),
    User_Friend_Delete(16252928L);

    companion object {
        /**
         * Scans the constants in declaration order and returns the first whose code matches
         * exactly, or null when none matches.
         */
        fun findCmdByExtraDbType(extraDbType: Long): FriendCmd? {
            for (c in values()) {
                if (c.extraDbType == extraDbType)
                    return c
            }
            return null
        }
    }
}
