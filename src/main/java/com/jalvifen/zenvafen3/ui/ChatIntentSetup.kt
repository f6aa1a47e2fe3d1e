/*
 * Intent initializer that sets __KEY_IM_TYPE to 1 for group chat and 0 otherwise.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent

internal class ChatIntentSetup(private val isGroupChat: Boolean) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("__KEY_IM_TYPE", if (isGroupChat) 1 else 0)
    }
}
