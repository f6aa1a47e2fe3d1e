/*
 * Rebuilds the local friend list from the server's friend groups. On a 10000 code, the friend
 * table is cleared and each friend in each group is named, cached as a session, tagged with its
 * group name and user info, and saved. User info is saved and announced separately. The previous
 * groups held in friendGroups are compared with the new ones: friends no longer returned go into
 * removedFriends, and ids found only in old sessions or the unread record are marked removed in
 * TSessionManager. Special group types also update the watch manager key or the pending watch list
 * in shared preferences.
 */
package com.zenvafen.timsdk

import android.content.Context
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.entity.ImUser
import kotlin.jvm.internal.Ref

/**
 * friendGroups supplies the previously known groups and is only read here. removedFriends is
 * appended to, so the caller sees the friends dropped by this response.
 */
internal class FriendListCallback(
    private val friendGroups: Ref.ObjectRef<List<FriendGroup>>,
    private val removedFriends: MutableList<Friend>
) : ResultCallback.ResultHandler<List<FriendGroup>> {

    override fun handle(code: Int, data: List<FriendGroup>?): List<FriendGroup>? {
        if (code == ResponseCode.Result_OK) {
            // The table is cleared first, so the save below writes exactly the server's list.
            IMDatabaseHelper.clearTable(DaoKeys.FriendColumns.FriendTable)
            if (data.isNullOrEmpty()) {
                val sessions = TSessionManager.getFriendSessions()
                // With no groups returned, every friend session is marked removed, passing whether
                // its id starts with "D_". Then all sessions are cleared.
                sessions.forEach { fds ->
                    val isBackUp = fds.fr_Friend_id.startsWith("D_")
                    TSessionManager.markFriendRemoved(fds.fr_Friend_id, isBackUp)
                }
                TSessionManager.clearSessions()
                TimSdk.notifyImUsersUpdated(emptyList())
            } else {
                val friends = ArrayList<Friend>()
                val users = ArrayList<ImUser>()
                val friendIdSet = LinkedHashSet<String>()
                val oldSessions = TSessionManager.getFriendSessions()
                val oldFriendMap = LinkedHashMap<String, Friend>()
                // The old friends are indexed by id so each returned friend can find and strike
                // out its previous copy. Entries left over at the end are friends the server
                // dropped.
                friendGroups.element.forEach { group ->
                    group.FriendList?.forEach { friend ->
                        if (!friend.fr_Friend_id.isNullOrEmpty())
                            oldFriendMap[friend.fr_Friend_id] = friend
                    }
                }
                data.forEach { group ->
                    if (TimSdk.isWatch && group.type != null && group.type == "GPS_Bind_Dev_Main_User") {
                        val preWiadmanager = TimSdk.getWatchManagerKeyValue()
                        // The key is reset before reading, so a group with no friends leaves it
                        // reset rather than keeping the old one.
                        TimSdk.setWatchManagerKeyValue("")
                        val fds = group.FriendList
                        if (!fds.isNullOrEmpty())
                            TimSdk.setWatchManagerKeyValue(fds[0].fr_Friend_id)
                        if (TimSdk.getWatchManagerKeyValue() != preWiadmanager) {
                            TimSdk.getAppContext()?.getSharedPreferences(
                                "TimSdk_Settings",
                                Context.MODE_PRIVATE
                            )?.edit()?.putString(
                                "WatchManager_" + TimSdk.getCurUserId(),
                                TimSdk.getWatchManagerKeyValue()
                            )?.commit()
                        }
                    }

                    // Off a watch, this group type refills the pending list with its friend ids.
                    // The list is cleared first so ids from an earlier response do not remain.
                    val needRecordWatchList =
                        (!TimSdk.isWatch && group.type != null && group.type == "GPS_Bind_User_Mywatch")
                    if (needRecordWatchList) TimSdk.getPendingStringList().clear()

                    val friendList = group.FriendList
                    friendList?.forEach { friend ->
                        if (!friend.fr_Friend_id.isNullOrEmpty()) {
                            if (needRecordWatchList) {
                                TimSdk.getPendingStringList().add(friend.fr_Friend_id)
                            }
                            friend.initFriendName()
                            val oldFriend = oldFriendMap[friend.fr_Friend_id]
                            oldFriend?.run {
                                // The old state is kept as fr_reverse_State, and removing the map
                                // entry records that this friend is still present.
                                friend.fr_reverse_State = oldFriend.fr_State
                                oldFriendMap.remove(friend.fr_Friend_id)
                            }
                            TSessionManager.putSession(friend, true)
                            friend.uinfo?.run {
                                TimSdk.getImUserCache().put(this._id, this)
                                users.add(this)
                                TimSdk.notifyImUserRefreshed(this)
                                friend.DDTYP = this.DDTYP
                            }
                            friend.groupName = group.GroupName
                            friends.add(friend)
                            friendIdSet.add(friend.fr_Friend_id)
                        }
                    }
                    if (needRecordWatchList) {
                        // The snapshot is copied under a lock on the list, so the background write
                        // sees a consistent set even if the list changes meanwhile.
                        TimSdk.executeTask(true) {
                            TimSdk.getAppContext()?.getSharedPreferences(
                                "TimSdk_Settings",
                                Context.MODE_PRIVATE
                            )?.edit()?.putStringSet(
                                "UserWatchList_" + TimSdk.getCurUserId(),
                                synchronized(TimSdk.getPendingStringList()) { TimSdk.getPendingStringList().toSet() }
                                    ?: LinkedHashSet()
                            )?.commit()
                        }
                    }
                }
                if (users.isNotEmpty()) {
                    TimSdk.notifyImUsersUpdated(users)
                    IMDaoHelper.saveDataList(users, false, handleResult@{ ret ->
                        TimSdkLog.logger.debug(
                            msg = "getFriendList 保存好友用户信息列表结果：$ret"
                        )
                    })
                }
                // Friends without an id are skipped above, so this list can be empty even when
                // groups were returned.
                if (friends.isEmpty()) {
                    TimSdkLog.logger.debug(
                        msg = "getFriendList 当前用户已没有任何好友"
                    )
                    IMDatabaseHelper.clearTable(DaoKeys.FriendColumns.FriendTable)
                } else
                    IMDaoHelper.saveDataList(friends, false, handleResult@{ res ->
                        TimSdkLog.logger.debug(
                            msg = "getFriendList 保存好友列表结果：$res"
                        )
                    })

                // Friends no longer returned by the server are reported as removed
                if (oldFriendMap.isNotEmpty()) {
                    // Example: the old groups hold A and B, and the server returns A and C. B is
                    // left in the map, so it gets fr_reverse_State from its fr_State, its fr_State
                    // becomes 0, and it joins removedFriends.
                    oldFriendMap.values.forEach { friend ->
                        friend.fr_reverse_State = friend.fr_State
                        friend.fr_State = 0
                        removedFriends.add(friend)
                    }
                }

                // Gathers ids that have unread messages or an old session but are not in the new
                // list. The set keeps each id once, so an id found in both sources is marked
                // removed only once.
                val deletedIdSet = LinkedHashSet<String>()
                TSessionManager.getUnReadMsgStateRecord()?.run {
                    hasUnReadMsgFriendSet.forEach {
                        if (!friendIdSet.contains(it))
                            deletedIdSet.add(it)
                    }
                }
                oldSessions.forEach {
                    if (!friendIdSet.contains(it.fr_Friend_id))
                        deletedIdSet.add(it.fr_Friend_id)
                }
                if (deletedIdSet.isNotEmpty()) {
                    deletedIdSet.forEach {
                        val isBackUp = it.startsWith("D_")
                        TSessionManager.markFriendRemoved(it, isBackUp)
                        TimSdkLog.logger.debug(
                            msg = "getFriendList 好友状态已删除：$it"
                        )
                    }
                }
            }
        } else {
            TimSdkLog.logger.error(
                msg = "getFriendList 好友列表获取失败:$code"
            )
        }
        return data
    }
}
