/*
 * Zero-argument callback that refreshes session state with false, then re-renders the visible
 * avatars.
 */
package com.jalvifen.zenvafen3.ui

@Suppress("FunctionName")
internal class ContactsRefreshOnUi(
    private val activity: IMChatActivity
) : Function0<Unit> {
    override fun invoke(): Unit {
        activity.refreshSessionStateBridge(false)
        activity.refreshVisibleAvatarsBridge()
    }
}
