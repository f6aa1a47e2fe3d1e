/*
 * Dialog callback for the row-2 number dialog opened in ContactsActivity.addOrEdit; it mirrors the
 * inline callback in handleIconClick. onImmersionBarCreated stores navHeight once. Each keyboard
 * change reported through j0 then shifts the dialog up to clear the keyboard, or back to 0 when it
 * closes. Save is delegated to ContactsActivity.savePhoneNumber.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class DialogPositionListener(
    private val activity: ContactsActivity,
    private val dialog: ZenvafenStyleDialog
) : ZenvafenStyleDialog.DialogCallback() {
    private fun updateTranslation(dialogParam: ZenvafenStyleDialog?, translationHeight: Int, isKeyboardShown: Boolean, keyboardHeight: Int) {
        if (isKeyboardShown) {
            dialogParam?.getDialogLayout()?.let { group ->
                group.post {
                    adjustTranslationY(group, keyboardHeight, translationHeight)
                }
            }
        } else {
            dialogParam?.getDialogLayout()?.translationY = 0f
        }
    }

    /**
     * Example: screen 2000, keyboard 800 and navHeight 120 on Android R or later give 1080. A
     * dialog bottom of 1200 then sets translationY to -120. Before R, navHeight is not subtracted.
     */
    private fun adjustTranslationY(group: ViewGroup, keyboardHeight: Int, navHeight: Int) {
        val bottomOffset = DisplayUtils.getScreenHeightMetrics(group.context, true) - keyboardHeight - (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) 0 else navHeight)
        val offset = bottomOffset - group.bottom
        if (offset < 0) {
            group.translationY = offset.toFloat()
        }
    }

    override fun onRightClick(dialogParam: ZenvafenStyleDialog?) {
        activity.savePhoneNumber(dialogParam!!)
    }

    override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
        mImmersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        val dialogRoot = dialog.getRootView()
        dialogRoot?.setVerticalPadding(dialogRoot.paddingTop, 0)
        val navHeight = ImmersionBar.getNavigationBarHeight(activity.thisActivity)
        mImmersionBar.setOnKeyboardListener { isKeyboardShown: Boolean, keyboardHeight: Int ->
            updateTranslation(dialog, navHeight, isKeyboardShown, keyboardHeight)
        }
    }
}
