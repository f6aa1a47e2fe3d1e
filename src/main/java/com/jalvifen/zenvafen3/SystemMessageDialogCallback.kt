/*
 * Handles the right button of a system message dialog. For a new-version message, it first tries
 * the store app's market link and then the web store page, and shows a fallback dialog only if
 * both fail. Any other message type opens SystemMsgListActivity. The activity is taken from a
 * shared ObjectRef when the click happens, not when the callback is built.
 */
package com.jalvifen.zenvafen3

import android.app.Activity
import android.content.Intent
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.ui.SystemMsgListActivity
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

class SystemMessageDialogCallback(
    private val message: TChatMessage,
    private val application: ZenvaFenApplication,
    private val ref: Ref.ObjectRef<Activity>
) : ZenvafenStyleDialog.DialogCallback() {

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)

        if (message.type == TMessageType.Sys_App_Has_New_Version) {

            // The && short-circuits, so the web page is tried only when the market link did not
            // open.
            if (!application.openUrl(
                    "market://details?id=com.jalvifen.zenvafen3",
                    true,
                    "com.android.vending"
                )
                && !application.openUrl("https://play.google.com/store/apps/details?id=com.jalvifen.zenvafen3", true)
            ) {
                ZenvafenStyleDialog.Helper.createDialog(
                    ref.element!!,
                    R.string.dialog_title_failed,
                    R.string.dialog_message_store_not_found
                ).run {

                    showWithTag()
                }
            }

        } else {

            // ref.element must be non-null by click time, or the !! throws.
            ref.element!!.startActivity(
                Intent(
                    ref.element!!,
                    SystemMsgListActivity::class.java
                )
            )
        }
    }
}
