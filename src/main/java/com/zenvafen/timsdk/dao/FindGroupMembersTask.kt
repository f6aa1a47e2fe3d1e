package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.GroupMember

internal class FindGroupMembersTask(
    private val sessionId: String,
    private val isNeedLoadUserInfo: Boolean,
    private val callback: (List<GroupMember>) -> Unit
) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.GroupMemberColumns.GroupMemberTable
        val pList = IMDatabaseHelper.query(table, GroupMember::class.java, sessionId)
        if (pList.isNotEmpty() && isNeedLoadUserInfo) {
            pList.forEach { member ->
                IMDaoHelper.loadIMUserInfo(member.UserId, false, GroupMemberUserInfoSetter(member))
            }
        }

        callback.invoke(pList)
    }
}
