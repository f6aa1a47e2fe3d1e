/*
 * Callable that, when invoked, asks the activity to refresh its contact information.
 */
package com.jalvifen.zenvafen3.ui

class ContactsInfoRefresh(private val activity: IMChatActivity) : Function0<Unit> {
    override fun invoke() {
        activity.updateContactsInfoBridge()
    }
}
