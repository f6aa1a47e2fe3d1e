package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.GroupMember
import com.zenvafen.timsdk.entity.ImUser

internal class GroupMemberUserInfoSetter(private val member: GroupMember) : (ImUser?) -> Unit {
    override fun invoke(user: ImUser?) {
        member.uinfo = user
    }
}
