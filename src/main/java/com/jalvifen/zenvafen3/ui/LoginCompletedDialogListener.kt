/*
 * This dialog callback runs after login. Once the dialog is dismissed, it opens MainActivity
 * flagged as coming from login and finishes LoginActivity.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent

import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class LoginCompletedDialogListener(private val activity: LoginActivity): ZenvafenStyleDialog.DialogCallback() {

    private fun openMainActivity(activity: LoginActivity) {
        MainActivity.setFromLogin(true)
        activity.startActivity(Intent(activity.getThisActivity(), MainActivity::class.java))
        // Finishing removes LoginActivity from the back stack.
        activity.finish()
    }

    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        // Closing goes through the same path as the right button.
        this.onRightClick(dialog)
    }

    override fun onDismiss(dialog: ZenvafenStyleDialog) {
        super.onDismiss(dialog)
        // The switch to MainActivity is posted 60 ms after dismissal instead of running inside the
        // dismiss callback.
        Schedulers.mainExecutor.handler.postDelayed({ openMainActivity(activity) }, 60)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
    }
}
