/*
 * Runs after chat history is cleared and ignores the Long it receives. It hides the loading view,
 * clears the session's latest message and unread count if the session is found, and empties the
 * message list.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.dao.TSessionManager
import com.jalvifen.zenvafen3.utils.Schedulers

internal class ClearSessionCallback(
    private val activity: IMChatActivity
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        Schedulers.execute {
            activity.dismissLoading()
            TSessionManager.findSession(activity.chatId)?.run {
                latestNewMessage = null
                unReadCount = 0L
            }
            IMChatActivity.getMessageAdapter(activity).setList(null)
        }
    }
}
