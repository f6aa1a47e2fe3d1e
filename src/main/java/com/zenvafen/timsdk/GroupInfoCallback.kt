/*
 * Applies a single group's details fetched for sessionId. On 10000 with a group, the group is
 * cached, its members' user info is cached and saved, its member list and the group itself are
 * saved, and listeners are notified. With no group, the session and its messages are removed. On
 * 30004, the cached group is flagged isExist false and saved, or the stored session is cleared
 * when none is cached.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.ImUser

internal class GroupInfoCallback(private val sessionId: String) :
    ResultCallback.ResultHandler<GroupChat> {

    override fun handle(code: Int, data: GroupChat?): GroupChat? {
        when (code) {
            ResponseCode.Result_OK -> {
                data?.run {
                    TSessionManager.putSession(this, true)
                    TSessionManager.updateGroupMemberInfo(this)
                    val users = ArrayList<ImUser>()
                    // Each member is tagged with the group id before saving, which ties its row to
                    // this group.
                    Member?.forEach {
                        it.groupId = _id
                        it.uinfo?.let { ui ->
                            TimSdk.getImUserCache().put(ui._id, ui)
                            users.add(ui)
                        }
                    }
                    if (users.isNotEmpty())
                        IMDaoHelper.saveDataList(users, false, handleResult@{})
                    IMDaoHelper.saveDataList(Member ?: ArrayList(), false, handleResult@{
                        // This runs after the save: an empty member list deletes this session's
                        // stored member rows.
                        if (Member.isNullOrEmpty())
                            IMDatabaseHelper.deleteRowsFor(
                                DaoKeys.GroupMemberColumns.GroupMemberTable,
                                sessionId
                            )
                    })
                    IMDaoHelper.saveChatGroup(this, false)
                    TimSdk.notifyChatGroupChanged(this)
                }
                if (data == null) {
                    TSessionManager.removeSession(sessionId)
                    IMDaoHelper.deleteSessionMessages(sessionId, true, false)
                }
            }
            // The group no longer exists on the server
            ResponseCode.Result_ChatGroup_Not_Exist -> {
                // Codes other than these two leave storage untouched and only return data.
                val oldSession = TSessionManager.getSession(sessionId) as? GroupChat
                oldSession?.run {
                    this.isExist = false
                    IMDaoHelper.saveChatGroup(this, false)
                }
                if (oldSession == null)
                    IMDaoHelper.clearChatGroupSession(sessionId, false)
            }
        }
        return data
    }
}
