/*
 * Adds one user id to the friend-invitation id set kept in SharedPreferences under a key made from
 * the current user id. It does nothing when there is no app context.
 */
package com.zenvafen.timsdk

import android.content.Context
import java.util.LinkedHashSet

/**
 *  Describe: 保存加好友的userId
 */
internal class FriendInvitationUserSaver(
        private val toAddFriendUserId: String
) : () -> Unit {
    override fun invoke() {
        TimSdk.getAppContext()?.let { ctx ->
            ctx.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)?.apply {
                // SharedPreferences返回的集合不可直接修改，复制一份再写回
                val userIds = getStringSet("FriendInvitationUserList_${TimSdk.curUserId}", null)?.let { LinkedHashSet(it) }
                        ?: LinkedHashSet()
                userIds.add(toAddFriendUserId)
                // commit() writes synchronously, so the set is stored before invoke returns.
                edit().putStringSet("FriendInvitationUserList_${TimSdk.curUserId}", userIds).commit()
            }
        }
    }
}
