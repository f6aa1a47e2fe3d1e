/*
 * Performs the same visible-avatar refresh as RefreshContactsAction, calling the bridge directly
 * inside invoke.
 */
package com.jalvifen.zenvafen3.ui

internal class RefreshContactsOnUiThreadAction(
    private val activity: IMChatActivity
) : () -> Unit {

    override fun invoke() {
        IMChatActivity.refreshVisibleAvatarsBridge(activity)
    }
}
