/*
 * Zero-argument callback that triggers the activity's visible-avatar refresh and returns Unit.
 */
package com.jalvifen.zenvafen3.ui

@Suppress("FunctionName")
internal class ContactsAvatarRefreshOnUi(
    private val activity: IMChatActivity
) : Function0<Unit> {
    override fun invoke(): Unit {
        activity.refreshVisibleAvatarsBridge()
    }
}
