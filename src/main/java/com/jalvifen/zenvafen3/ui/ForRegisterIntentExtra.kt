/*
 * Marks an Intent with Key_IsForRegister set to true before the activity starts.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent

object ForRegisterIntentExtra : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("Key_IsForRegister", true)
    }
}
