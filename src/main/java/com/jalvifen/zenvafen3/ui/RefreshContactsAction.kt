/*
 * Action that asks the activity to refresh the avatars currently on screen.
 */
package com.jalvifen.zenvafen3.ui

internal class RefreshContactsAction(private val activity: IMChatActivity) : () -> Unit {
    override fun invoke() {
        IMChatActivity.refreshVisibleAvatarsBridge(activity)
    }
}
