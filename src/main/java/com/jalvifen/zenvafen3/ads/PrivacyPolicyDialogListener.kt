/*
 * Reacts to the two buttons of the privacy-policy dialog. Declining clears the dialog reference,
 * flags the login screen to show the policy again and logs out. Accepting shows a loading overlay
 * and sends an agreement for the first policy in the list. A code-200 reply records the agreement
 * in AppConfig, and any other outcome hides the overlay and shows an error dialog whose close
 * button reopens the privacy dialog.
 */
package com.jalvifen.zenvafen3.ads

import android.app.Activity
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.LoadingOverlay
import com.jalvifen.zenvafen3.ui.LoginActivity
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.buildRequest
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class PrivacyPolicyDialogListener(
    private val activity: Activity,
    private val list: ArrayList<PrivacyPolicy>,
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        AppAdsManager.privacyDialogRef = null
        // The flag is set before logout so it is already in place when the login screen comes up.
        LoginActivity.showPrivacyDialogOnStart = true
        AppConfig.logout(true)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        AppAdsManager.privacyDialogRef = null
        val mZenvaFenProgressBar: LoadingOverlay
        // A BaseActivity supplies its own loader, and any other activity gets a new LoadingOverlay
        // built on it.
        if (activity is BaseActivity) {
            mZenvaFenProgressBar = activity.getLoader()
        } else {
            mZenvaFenProgressBar = LoadingOverlay(activity)
        }
        mZenvaFenProgressBar.show()
        // Only the first entry is sent, and get(0) throws if the list is empty.
        val policy = list.get(0)
        val api = ZenvafenApi.agreePrivacyPolicy.api
        RequestSender.send(api.buildRequest(
            "LoginName" to AppConfig.getCurrentUser().LoginName,
            "PrivacyPolicyId" to policy._id
        ), activity.createActivityProxy(object: ZenvafenApi.ResultCallback<String>() {
            // Returns silently when the activity is already destroyed. Otherwise it hides the
            // overlay and shows an error dialog whose close action calls showPrivacyDialog, so a
            // failed agreement leads back to the policy prompt. Exceptions while building or
            // showing it are printed and swallowed.
            private fun showFailureDialog(activity: Activity, progress: LoadingOverlay) {
                try {
                    if (InnerClassHelper.isActivityDestroyed(activity)) return
                    progress.hide()
                    val dialog = ZenvafenStyleDialog.createDialog(activity, -1, R.string.dialog_message_operation_failed)
                    dialog.setListener(object: ZenvafenStyleDialog.DialogCallback() {
                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                            super.onCloseClick(dialog)
                            AppAdsManager.showPrivacyPolicyDialog(activity)
                        }
                    })
                    dialog.showNow()
                } catch (e:Exception) {
                    e.printStackTrace()
                }
            }

            override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<String>?) {
                if (isValidResponse(result)) {
                    mZenvaFenProgressBar.hide()
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws after
                    // the activity has saved its state.
                    dialog?.dismissAllowingStateLoss()
                    AppConfig.put(AppConfig.ConfigKey.disagreePrivacyPolicyList, null)
                    AppConfig.put(AppConfig.ConfigKey.allowPrivacyPolicyState, true)
                    AppConfig.put(AppConfig.ConfigKey.lastAgreedPrivacyPolicyId, policy._id)
                } else onFailure(call, null)
            }

            override fun onFailure(call: ApiCall?, e: Throwable?) {
                super.onFailure(call, e)
                // The callback may arrive off the main thread, so the dialog work is posted to
                // mainExecutor.
                ThreadPools.mainExecutor.execute { showFailureDialog(activity, mZenvaFenProgressBar) }
            }

            // Only code 200 counts as success, so every other code, or a null reply, goes through
            // onFailure and the error dialog.
            override fun isValidResponse(result: ZenvafenApi.ApiResponse<String>?): Boolean {
                return result != null && result.code == 200
            }
        }))
    }
}
