/*
 * Shows a forced update dialog on the current activity when AppAdsManager.isForceUpdateNeeded is
 * set, using the stored message or a default string. Cancel finishes that activity. Update tries
 * the store app link and then the store web page, and if both fail it shows an error alert whose
 * buttons also finish the activity. While the dialog exists, a weak reference to it sits in
 * updateDialogRef, and it is cleared on dismiss.
 */
package com.jalvifen.zenvafen3.ads

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.WelcomeActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.lang.ref.WeakReference

object ForceUpdateCheck : () -> Unit {
    override fun invoke() {
        if (AppAdsManager.isForceUpdateNeeded) {
            // A null or empty forceUpdateMessage falls back to the default resource text.
            val msg = AppAdsManager.forceUpdateMessage.takeUnless { it.isNullOrEmpty() } ?: AppConfig.getAppContext().getString(R.string.app_safety_update_message)
            if (msg.isNotEmpty()) {
                // With no current activity, or when it is a WelcomeActivity, nothing is shown and
                // nothing is queued, so the check must run again later.
                ActivityStackUtils.getCurrentActivity()?.takeUnless { it is WelcomeActivity }?.let { activity ->
                    val dialog = ZenvafenStyleDialog.createDialog(activity, R.string.app_safety_update_title, -1).apply {
                        getMessageView().text = msg
                        setButtonTexts(R.string.button_cancel, rightBtn = R.string.button_update)
                        listener = object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onDismiss(dialog: ZenvafenStyleDialog) {
                                // Clearing the shared reference first means other code never sees
                                // a dismissed dialog as still present.
                                AppAdsManager.updateDialogRef = null
                                super.onDismiss(dialog)
                            }

                            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                super.onLeftClick(dialog)
                                // Cancelling an update that is required closes the current
                                // activity.
                                ActivityStackUtils.finishActivity(activity)
                            }

                            // The web URL is tried only when the app link returns false, and the
                            // error alert only when both return false.
                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                // Try the Play Store app first, then the web store page
                                if (!activity.openUrl("market://details?id=com.jalvifen.zenvafen3", true, "com.android.vending")
                                        && !activity.openUrl("https://play.google.com/store/apps/details?id=com.jalvifen.zenvafen3", true)) {
                                    ZenvafenStyleDialog.createDialog(activity,
                                            R.string.dialog_title_error,
                                            R.string.dialog_content_error_while_qs).run {
                                        mergeTitleIntoMessage()
                                        setRightButtonText(R.string.button_i_see)
                                        listener = object : ZenvafenStyleDialog.DialogCallback() {
                                            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                super.onCloseClick(dialog)
                                                ActivityStackUtils.finishActivity(activity)
                                            }

                                            // The right button goes through onCloseClick, so both
                                            // buttons finish the activity the same way.
                                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                onCloseClick(dialog)
                                            }
                                        }
                                        showNow()
                                    }
                                }
                            }
                        }
                        // The reference is set before show(), and holding it weakly does not keep
                        // the dialog or its activity alive.
                        AppAdsManager.updateDialogRef = WeakReference(this)
                    }
                    dialog.showNow()
                }
            }
        }
    }
}
