/*
 * Reconciles the server's chat-group list with local storage and the in-memory session cache. On a
 * 10000 code, each returned group is cached, its members and their user info are saved and
 * announced, and the whole list is saved and reported through TimSdk.notifyChatGroupsLoaded.
 * Groups that were stored locally but are missing from the server list are then marked with
 * isExist false. Each such group is either kept with its latest message or dropped together with
 * its messages.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.ImUser

internal class ChatGroupListCallback : ResultCallback.ResultHandler<List<GroupChat>> {

    override fun handle(code: Int, data: List<GroupChat>?): List<GroupChat>? {
        // Any other code is only logged, and data is returned unchanged either way.
        if (code == ResponseCode.Result_OK) {
            val temp1 = ArrayList<GroupChat>()
            // Collects every group id the server returned, so the later loop can tell which stored
            // groups have vanished.
            val groupIdSet = LinkedHashSet<String>()
            // temp1 takes the locally stored groups before any server data is written in this
            // pass, so it reflects the previous state.
            IMDaoHelper.findAllChatGroups handleResult@{ count, res ->
                temp1.addAll(res)
            }
            if (data.isNullOrEmpty()) {
                // An empty or null list still counts as success. Cached sessions are cleared and
                // listeners get an empty list, and temp1 is still processed below, so every stored
                // group is treated as missing.
                TSessionManager.clearCachedSessions(false, true)
                TimSdk.notifyChatGroupsLoaded(ArrayList())
            } else {
                val users = ArrayList<ImUser>()
                data.forEach { item ->
                    groupIdSet.add(item._id)
                    TSessionManager.putSession(item, true)
                    TSessionManager.updateGroupMemberInfo(item)
                    val gpMembers = item.Member
                    gpMembers?.let {
                        gpMembers.forEach { member ->
                            member.groupId = item._id
                            member.uinfo?.run {
                                TimSdk.notifyImUserRefreshed(this)
                                users.add(this)
                            }
                        }
                        // Old member rows for this session are cleared before the fresh list is
                        // saved, so members who left do not linger.
                        IMDatabaseHelper.clearRowsFor(
                            DaoKeys.GroupMemberColumns.GroupMemberTable,
                            item.sessionId
                        )
                        IMDaoHelper.saveDataList(gpMembers, false, handleResult@{ res ->
                            TimSdkLog.logger.debug(
                                msg = "getChatGroupList 保存群成员列表结果：$res"
                            )
                        })
                    }
                }
                if (users.isNotEmpty()) {
                    TimSdk.notifyImUsersUpdated(users)
                    IMDaoHelper.saveDataList(users, false, handleResult@{ ret ->
                        TimSdkLog.logger.debug(
                            msg = "getChatGroupList 保存群成员信息列表结果：$ret"
                        )
                    })
                }

                IMDaoHelper.saveDataList(data, false, handleResult@{ res ->
                    TimSdkLog.logger.debug(
                        msg = "getChatGroupList 保存群组列表结果：$res"
                    )
                })
                TimSdk.notifyChatGroupsLoaded(data)
            }

            // Locally stored groups missing from the server list are marked as no longer existing
            val temp2 = ArrayList<GroupChat>()
            temp1.forEach { data ->
                if (!groupIdSet.contains(data._id)) {
                    val oldExist = data.isExist
                    data.isExist = false
                    // This is read before putSession on the next line replaces the cached session,
                    // so the previous member list can be restored if the stored copy lacks one.
                    val oldMember = (TSessionManager.getSession(data._id) as? GroupChat)?.Member
                    TSessionManager.putSession(data, true, true)
                    if (data.latestNewMessage == null) {
                        // Without a cached latest message, the unread count and the latest message
                        // are loaded from the stored messages for the session.
                        IMDaoHelper.findSessionMessages(
                            data.sessionId,
                            true,
                            SdkConstants.isEnabled(),
                            false
                        ) handleResult@{ count, newMessage ->
                            data.unReadCount = count
                            data.latestNewMessage = newMessage
                        }
                    }
                    if (data.Member == null && data.memberList.length > 0)
                        data.Member = oldMember

                    // A group is re-saved only if it existed before this pass and still has a
                    // message, so its new isExist false is persisted.
                    if (oldExist && data.latestNewMessage != null)
                        temp2.add(data)

                    // A vanished group with no message at all is dropped from the cache, and its
                    // stored messages are deleted.
                    if (data.latestNewMessage == null) {
                        TSessionManager.removeSession(data._id)
                        IMDaoHelper.deleteSessionMessages(data._id, false, false)
                    }
                }
            }
            if (temp2.isNotEmpty())
                IMDaoHelper.saveDataList(temp2, false, handleResult@{})
        } else {
            TimSdkLog.logger.error(
                msg = "getChatGroupList 群组列表获取失败:$code"
            )
        }
        return data
    }

}
