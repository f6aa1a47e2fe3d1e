/*
 * Configures an Intent so that IMContactListActivity receives modeSnsPubUser under its extraAction
 * key.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent

private object ModeSnsPubUserSetter : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        intent.putExtra(
            IMContactListActivity.Key_Action, IMContactListActivity.modeSnsPubUser
        )
    }
}
