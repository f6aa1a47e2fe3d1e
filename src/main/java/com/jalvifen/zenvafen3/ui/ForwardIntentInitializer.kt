/*
 * Fills the Intent that opens the contact list in forward mode. It attaches the message and an
 * array of ids the picker must leave out: always the login user, and also this chat when its
 * session exists but cannot chat.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import com.zenvafen.timsdk.entity.BaseTMessage

internal class ForwardIntentInitializer(
    private val msg: BaseTMessage,
    private val activity: IMChatActivity
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra(IMContactListActivity.Key_Action, IMContactListActivity.modeForward)
        intent.putExtra(IMContactListActivity.Key_ForwardMessage, msg)
        // The LinkedHashSet drops a repeated id and keeps the login user first.
        val excludeObjects = LinkedHashSet<String>()
        excludeObjects.add(IMChatActivity.getLoginUserId(activity))
        val session = IMChatActivity.getSession(activity)
        if (null != session && session.canChat().not()) // a session that cannot chat is excluded as well
            excludeObjects.add(activity.chatId)
        intent.putExtra(IMContactListActivity.Key_ExcludeContacts, excludeObjects.toTypedArray())
    }
}
