/*
 * Marks an intent as read-only by setting its Key_IsReadOnly extra to true.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent

internal object ReadOnlyExtraSetter : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("Key_IsReadOnly", true)
    }
}
