/*
 * This dialog callback picks how registration goes on: the left button clears stored registration
 * data and runs the given action, and the right button resumes it.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class RegisterDialogCallback(private val action: () -> Unit, private val activity: LoginActivity): ZenvafenStyleDialog.DialogCallback() {
    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        // The reset runs before the action, so the action sees fresh registration data.
        RegisterData.getInstance().resetNew()
        action.invoke()
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        // At step 0 the flow opens RegisterActivity. Any other step goes to ParentConsentActivity
        // with Key_IsForRegister set to true.
        if (RegisterData.getInstance().step == 0) {
            activity.startActivityWith(RegisterActivity::class.java)
        } else {
            activity.startActivityWith(ParentConsentActivity::class.java) {
                this.putExtra("Key_IsForRegister", true)
            }
        }
    }
}
