/*
 * Callback for the loaded group-chat list and for changes to single group chats.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.GroupChat

interface GroupChatListener {
    fun onGroupChatsLoaded(groupChats: List<GroupChat>)
    fun onGroupChatChanged(groupChat: GroupChat)
}
