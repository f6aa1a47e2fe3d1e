/*
 * Base type for a chat session, holding its unread count, active flag and latest message. Sessions
 * are ordered by that message's creation time. Deletes and state changes go to IMDaoHelper along
 * with the session id and whether the session is a GroupChat.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.GroupChat

abstract class TSession : Comparable<TSession> {

    abstract val id: String
    abstract val sessionId: String
    abstract val sessionTitle: String

    open var isActive = false

    open var unReadCount: Long = 0

    open var latestNewMessage: BaseTMessage? = null

    abstract fun load(loadSessionIconAndName: Boolean = false, callback: () -> Unit = {})

    abstract fun canChat(): Boolean

    fun deleteMessage(msgId: String, sync: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        TimSdk.runOnWorker(sync) {
            IMDaoHelper.deleteMessage(msgId, sessionId, this is GroupChat, false) {
                if (it == true) {
                    // Drops the cached latest message only when it is the one that was just
                    // deleted.
                    if (latestNewMessage?.msgId == msgId) latestNewMessage = null
                    // Reloads the session only after a successful delete; the callback still
                    // receives failures.
                    load(false)
                }
                callback?.invoke(it == true)
            }
        }
    }

    fun updateMessageState(msgId: String, state: Int, notify: Boolean = false) {
        IMDaoHelper.updateMessageStatus(sessionId, this is GroupChat, msgId, state, notify)
    }

    /**
     * Sorts ascending by latest message time, and a session with no latest message sorts first.
     * For example, times 100 and 200 give -1, and null against 200 also gives -1.
     */
    override fun compareTo(other: TSession): Int {
        val lmt = latestNewMessage?.createTime?.time
        val oth = other.latestNewMessage?.createTime?.time
        if (lmt != null && oth != null) {
            return when {
                lmt < oth -> -1
                lmt > oth -> 1
                else -> 0
            }
        } else if (oth != null) {
            return -1
        } else if (lmt != null) {
            return 1
        }
        return 0
    }
}
