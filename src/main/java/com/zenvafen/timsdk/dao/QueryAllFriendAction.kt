/*
 * Loads every friend row without a filter and converts the stored type integer to FriendType. When
 * asked, it also attaches each friend's ImUser and calls initFriendName before the list is passed
 * on.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.dao.DaoKeys.FriendColumns
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendType

class QueryAllFriendAction (
        private val isNeedLoadUserInfo: Boolean,
        private val callback: (list: List<Friend>) -> Unit
) : () -> Unit {
    override fun invoke() {
        val friendTable = DaoKeys.FriendColumns.FriendTable
        // Only typeColumn is mapped here. Its int goes through fromDbValue and a safe cast, so a
        // value that does not resolve to FriendType becomes null; all other fields return false.
        val result = IMDatabaseHelper.queryEntitiesByRawCondition(tableConfig = friendTable, clazz = Friend::class.java, tableName = ""){friend, field, cursor ->
            when (field) {
                friendTable.columnTypeField -> {
                    val value = (field as DaoKeys.ColumnField<Any?, Any?>).fromDbValue(cursor.getInt(cursor.getColumnIndex(field.getPrimaryColumn())))
                    friend.fr_type = value as? FriendType?
                    return@queryEntitiesByRawCondition true
                }
            }

            return@queryEntitiesByRawCondition false
        }

        if (isNeedLoadUserInfo && result.isNotEmpty()) {
            for (friend in result) {
                // Each friend gets its own load, whose callback sets uinfo on that friend.
                IMDaoHelper.loadIMUserInfo(friend.contactId, false) { imUser ->
                    friend.uinfo = imUser
                    friend.initFriendName()
                }
            }
        }

        this.callback.invoke(result)
    }
}
