/*
 * Queries group chats with a raw condition supplied by the caller and, if asked, fills each
 * group's member list and each member's ImUser. Member ids come from the pipe-separated memberList
 * string and are handled in batches of 40. Each batch is looked up in that group's own member
 * table, appended to groupChat.Member, and then matched against ImUser rows fetched with the same
 * ids.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.dao.DaoKeys.GroupChatColumns
import com.zenvafen.timsdk.dao.DaoKeys.GroupMemberColumns
import com.zenvafen.timsdk.dao.DaoKeys.ImUserColumns
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupMember
import com.zenvafen.timsdk.entity.ImUser
import kotlin.math.min

class QueryChatGroupListAction (
        private val whereCondition: String,
        private val needLoadMemberList: Boolean,
        private val callback: (list: List<GroupChat>) -> Unit
) : () -> Unit {
    override fun invoke() {
        val groupChatTable = DaoKeys.GroupChatColumns.GroupChatTable
        val groupChatList = IMDatabaseHelper.queryEntitiesByRawCondition(groupChatTable, GroupChat::class.java, tableName = "", whereCondtion = this.whereCondition)
        if (groupChatList.isNotEmpty() && needLoadMemberList) {
            for (groupChat in groupChatList) {
                val groupMemberIds = groupChat.memberList.split("|").toTypedArray()
                var index = 0
                // Example: 95 ids give the ranges 0-40, 40-80 and 80-95, so there are three
                // batches, each with its own IN list.
                while (index < groupMemberIds.size) {
                    val sublist = groupMemberIds.copyOfRange(index, min(index + 40, groupMemberIds.size))
                    // There is one placeholder per id, so three ids give (?,?,?), and the ids
                    // themselves are passed as whereParams.
                    val userIds = "(${sublist.joinToString(",") { "?" }})"
                    // startPos is where the matching pass below starts in groupChat.Member: 0
                    // before any batch, otherwise the list size minus one, e.g. 39 after a first
                    // batch of 40.
                    val startPos = groupChat.Member?.let {
                        if (it.isEmpty()) 0 else it.size - 1
                    } ?: 0

                    val groupMemberTable = DaoKeys.GroupMemberColumns.GroupMemberTable
                    val memberList = IMDatabaseHelper.queryEntities(groupMemberTable, GroupMember::class.java,
                            tableName = DaoKeys.helper.getTableName(groupChat._id),
                            whereCondtion = "WHERE ${groupMemberTable.columnIdField} IN $userIds", whereParams = sublist)
                    // The first batch becomes the list and later batches are appended, which needs
                    // the stored list to be a MutableList at runtime.
                    if (groupChat.Member == null) {
                        groupChat.Member = memberList
                    } else {
                        (groupChat.Member as MutableList<GroupMember>).addAll(memberList)
                    }

                    if (!groupChat.Member.isNullOrEmpty()) {
                        val imUserTable = DaoKeys.ImUserColumns.ImUserTable
                        val imUserList = IMDatabaseHelper.queryEntities(imUserTable, ImUser::class.java, tableName = "", whereCondtion = "WHERE ${imUserTable.columnIdField} IN $userIds", whereParams = sublist)
                        val startMembers = groupChat.Member!!.subList(startPos, groupChat.Member!!.size)
                        // Each member takes the first ImUser whose _id equals its userId, and a
                        // member with no match keeps its uinfo unchanged.
                        for (groupMember in startMembers) {
                            for (imUser in imUserList) {
                                if (groupMember.UserId == imUser._id) {
                                    groupMember.uinfo = imUser
                                    break
                                }
                            }
                        }
                    }

                    index += 40
                }
            }
        }

        this.callback.invoke(groupChatList)
    }
}
