/*
 * Turns a friend-list response for a watch into the list of friends the current user may see.
 * GroupList and ReverseGroupList are both parsed with Gson. The user counts as master only if a
 * group typed GPS_Bind_Dev_Main_User lists them first. For a master, friends from the other groups
 * are merged with their reverse-side states and passed on, and anyone else gets an empty list.
 * Non-success codes and parse errors reach the wrapped callback with a null list.
 */
package com.zenvafen.timsdk

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendGroup

class ChildFriendListCallback(
    private val friendId: String,
    private val callback: ResultCallback<List<Friend>?>
) : ResultCallback<JsonObject>() {
    override fun onResult(code: Int, data: JsonObject?) {
        if (code == ResponseCode.Result_OK) {
            try {
                val groupList: List<FriendGroup>? = this.gson.fromJson<List<FriendGroup>>(
                    data?.getAsJsonArray("GroupList"),
                    TypeToken.getParameterized(ArrayList::class.java, FriendGroup::class.java).type
                )
                val reverseGroupList: List<FriendGroup>? = this.gson.fromJson<List<FriendGroup>>(
                    data?.getAsJsonArray("ReverseGroupList"),
                    TypeToken.getParameterized(ArrayList::class.java, FriendGroup::class.java).type
                )
                var isMasterUser = false
                val list: MutableList<Friend> = ArrayList<Friend>()
                // The main-user group only decides isMasterUser, and its own members are never
                // added to the list. If several such groups appear, the last one decides.
                if (groupList != null && !groupList.isEmpty()) {
                    for (group in groupList) {
                        if ("GPS_Bind_Dev_Main_User" == group.type) {
                            val friendList: List<Friend?>? = group.FriendList
                            isMasterUser =
                                friendList?.getOrNull(0)?.fr_Friend_id == TimSdk.curUserId
                        } else if (!group.FriendList.isNullOrEmpty()) {
                            list.addAll(group.FriendList!!)
                        }
                    }
                } else {
                    isMasterUser = false
                }
                if (isMasterUser) {
                    // Merge reverse states; friends found only in the reverse list are appended with state 0
                    val reverseMap: MutableMap<String?, Friend> =
                        LinkedHashMap<String?, Friend>()
                    // A later reverse entry with the same fr_Friend_id overwrites an earlier one.
                    // The LinkedHashMap keeps first-insertion order, which sets the order in which
                    // leftovers are appended below.
                    reverseGroupList?.forEach { group ->
                        group.FriendList?.forEach { friend ->
                            reverseMap.put(friend.fr_Friend_id, friend)
                        }
                    }
                    for (friend in list) {
                        val reverseFriend: Friend? = reverseMap.get(friend.fr_Friend_id)
                        if (reverseFriend != null) {
                            friend.fr_reverse_State = reverseFriend.fr_State

                            reverseMap.remove(friend.fr_Friend_id)
                        }
                    }
                    if (!reverseMap.isEmpty()) {
                        // Example: the list holds A with state 1, and the reverse list holds A
                        // with state 2 and B with state 1. A gets reverse state 2, and B is
                        // appended with reverse state 1 and state 0.
                        for (remainingFriend in reverseMap.values) {
                            remainingFriend.fr_reverse_State = remainingFriend.fr_State
                            remainingFriend.fr_State = 0
                            list.add(remainingFriend)
                        }
                    }
                } else {
                    Logger.error(
                        msg = "getChildFriendList 当前用户 " + TimSdk.curUserId + " 不是手表 " + this.friendId + " 的主监护人！！！"
                    )
                }
                this.callback.onResult(
                    code,
                    if (isMasterUser) list else emptyList()
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // Re-enters with -5, which falls to the non-success branch and hands the wrapped
                // callback -5 and null.
                this.onResult(ResponseCode.Result_Unknown_Error, null)
            }
        } else {
            this.callback.onResult(code, null)
        }
    }
}
