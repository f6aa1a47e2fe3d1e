/*
 * Waits for a greeting card container to finish loading its resources, then shows a styled dialog
 * if the activity still exists. The dialog's right button forwards a click to the container
 * through ClickButtonDialogCallback, so the container's own button logic runs.
 */
package com.jalvifen.zenvafen3

import androidx.fragment.app.FragmentActivity
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.GreetingCardContainer
import kotlin.jvm.internal.Ref

class GreetingCardDialogCallback(
    private val activity: FragmentActivity,
    private val ref: Ref.IntRef,
    private val container: GreetingCardContainer?,
) : GreetingCardContainer.CardResourceLoadListener {

    override fun onCardResourceLoaded() {

        if (!InnerClassHelper.isActivityDestroyed(activity)) {
            ZenvafenStyleDialog.Helper.createDialog(
                activity,
                R.string.dialog_title_tips,
                ref.element
            ).run {

                setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_retry)
                setListener(ClickButtonDialogCallback(container))

                showWithTag()
            }
        }
    }
}
