/*
 * Zero-argument callback that only asks the activity to refresh visible avatars.
 */
package com.jalvifen.zenvafen3.ui

@Suppress("FunctionName")
internal class ContactsAvatarRefresh(
    private val activity: IMChatActivity
) : Function0<Unit> {
    override fun invoke(): Unit = activity.refreshVisibleAvatarsBridge()
}
