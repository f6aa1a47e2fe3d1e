/*
 * Maps a group member to its userId, for use as a (GroupMember) -> String selector.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.GroupMember

internal object SaveDataMemberIdSelector : (GroupMember) -> String {
    override fun invoke(member: GroupMember): String {
        return member.UserId
    }
}
