/*
 * Glide target that, once the file for fileUrl is ready, sets the state of message msgId to 5 in
 * three places. These are the cached session's latest message, the activity's session store, and
 * the adapter entry via notifyMessageChangedBridge.
 */
package com.jalvifen.zenvafen3.ui

import com.bumptech.glide.request.transition.Transition
import com.zenvafen.timsdk.dao.TSessionManager
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import java.io.File

class ImageDownloadTarget(
    fileUrl: String,

    private val activity: IMChatActivity,


    private val msgId: String
) : CachedFileTarget(fileUrl) {

    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        //把消息状态改变
        val session = TSessionManager.findSession(activity.sessionId)
        // The session's latest message is changed only when its id matches, so a newer message is
        // left as it is.
        if (session != null && session.latestNewMessage?.msgId == msgId) {
            session.latestNewMessage?.state = 5
        }
        activity.getSession()?.updateMessageState(msgId, 5)
        activity.notifyMessageChangedBridge(msgId) {
            it.state = 5
            true
        }
    }

}
