package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.Friend
import kotlin.jvm.internal.Ref

internal class FindFriendTask(
    private val userId: String,
    private val isNeedLoadUserInfo: Boolean,
    private val callback: (Friend?) -> Unit
) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.FriendColumns.FriendTable
        var friend: Friend? = null
        // quotes are doubled so the id cannot break out of the SQL literal
        val pList = IMDatabaseHelper.query(table, Friend::class.java, "", "WHERE ${table.columnContactIdField} = '${userId.replace("'", "''")}'", FriendColumnSetter)
        if (pList.isNotEmpty()) {
            friend = pList[0]

            if (isNeedLoadUserInfo) {
                IMDaoHelper.loadIMUserInfo(friend!!.contactId, false, FriendUserInfoSetter(Ref.ObjectRef<Friend?>().apply { element = friend }))
            }
        }

        callback.invoke(friend)
    }
}
