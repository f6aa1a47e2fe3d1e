/*
 * Handles the periodic privacy-policy check made for one login name. A valid reply counts only if
 * that user is still logged in. It then records the check time and stores the first sorted policy
 * as the disagreed list. If the app is in the foreground and ready, it either closes an open
 * PrivacyPolicyActivity when nothing is listed or prompts for any policy not yet agreed. Failures
 * reschedule the check with one fewer retry.
 */
package com.jalvifen.zenvafen3.ads

import android.os.SystemClock
import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import com.jalvifen.zenvafen3.ui.PrivacyPolicyActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import java.util.Collections

class PrivacyPolicyRefreshCallback(
    private val loginName: String?,
    private val retries: Int
) : ZenvafenApi.ResultCallback<List<PrivacyPolicy>>() {
    override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<List<PrivacyPolicy>>?) {
        if (isValidResponse(result)) {
            val user = AppConfig.getCurrentUser()
            // Comparing login names drops replies to a request made for a user who has since
            // logged out or switched.
            if (user?.isLogined == true
                && AppConfig.getCurrentUser()?.loginName == loginName) {
                // OnConnectAdsCheck measures its five-minute gap from this time.
                AppAdsManager.lastPrivacyPolicyCheckTime = SystemClock.elapsedRealtime()
                val pending = AppAdsManager.popupDeadline
                AppAdsManager.popupDeadline = pending
                val list: List<PrivacyPolicy> = result!!.data
                val dl = ArrayList<PrivacyPolicy>()
                if (!list.isEmpty()) {
                    Collections.sort(list)
                    dl.add(list.first())
                }
                AppConfig.put(AppConfig.ConfigKey.disagreePrivacyPolicyList, dl)

                val ctx = AppConfig.getAppContext()
                if (ActivityStackUtils.isAppInForeground(ctx) && AppAdsManager.isPrivacyPolicyCheckEnabled) {
                    val activity = ActivityStackUtils.getCurrentActivity()
                    // Activities whose class is in noAdsActivities are skipped, and so is a
                    // null current activity.
                    if (activity != null && ({1}.takeUnless { AppAdsManager.noAdsActivities.contains(activity.javaClass) } != null)) {
                        if (dl.isEmpty()) {
                            if (activity is PrivacyPolicyActivity)
                                activity.finish()
                        } else {
                            var count = 0;
                            // agreed starts true and becomes false once any policy is missing from
                            // handledPrivacyPolicyIds, whether or not its dialog could be shown.
                            var agreed = dl.isNotEmpty()
                            dl.forEach { policy->
                                if (!AppAdsManager.handledPrivacyPolicyIds.contains(policy._id)) {
                                    if (AppAdsManager.checkPrivacyPolicyValid(activity, policy)) count++
                                    agreed = false
                                }
                            }
                            // Suppose one policy is unagreed. If its dialog showed, count is 1 and
                            // the main privacy dialog opens. If checkPrivacyPolicyValid returned false,
                            // count stays 0 and agreed is false, so the stored disagreed list is
                            // cleared instead.
                            if (count > 0) {
                                AppAdsManager.dismissPrivacyPolicyDialog()
                                AppAdsManager.showPrivacyPolicyDialog(activity)
                            } else if (!agreed) {
                                AppAdsManager.dismissPrivacyPolicyDialog()
                                AppConfig.put(AppConfig.ConfigKey.disagreePrivacyPolicyList, null)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(call: ApiCall?, e: Throwable?) {
        super.onFailure(call, e)
        // Starting with retries 3, failures schedule checks with 2, then 1, then 0. A failure at
        // 0, or one while a check is pending, resets popupDeadline to 0.
        if (retries > 0
            && AppAdsManager.popupDeadline == 0L) {
            AppAdsManager.checkNotAgreePrivacyPolicy(retries - 1)
        } else {
            AppAdsManager.popupDeadline = 0L
        }
    }
}
