/*
 * Handles the reply to a privacy-policy list request. On success it keeps only the first policy
 * after sorting and stores that one-item list in AppConfig with an adjusted refresh timestamp. It
 * then hands a state code to the optional task through task.args[0]: 1 when policies came back, 0
 * for none or a 404, and -1 for any other failure.
 */
package com.jalvifen.zenvafen3.ads

import com.lorrerel.qutts.ApiCall
import com.zenvafen.timsdk.adjustToSystemTime
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import com.jalvifen.zenvafen3.utils.RetrofitHttpEngine
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.jalvifen.zenvafen3.utils.ThreadPools
import java.util.Collections
import java.util.Date

class PrivacyPolicyFetchCallback(
    private val task: RunnableTask?
) : ZenvafenApi.ResultCallback<List<PrivacyPolicy>>() {
    override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<List<PrivacyPolicy>>?) {
        if (isValidResponse(result)) {
            var list: List<PrivacyPolicy> = result!!.data
            if (!list.isEmpty()) {
                // Sorting uses PrivacyPolicy's natural order, so first() is the policy that order
                // puts first. An empty list is stored unchanged.
                Collections.sort(list)
                list = mutableListOf(list.first())
            }
            AppConfig.put(AppConfig.ConfigKey.allPrivacyPolicyList, list)
            // OnConnectAdsCheck compares this timestamp with today to decide whether to refresh
            // the ads list.
            AppConfig.put(AppConfig.ConfigKey.allPrivacyPolicyRefreshTime, Date().adjustToSystemTime().time)
            val state: Int = if (!result.data.isEmpty()) 1 else 0
            if (task != null) {
                task.getArgs()[0] = state
                // On success the task runs on the calling thread, while onFailure posts it to the
                // main executor.
                task.run()
            }
        } else onFailure(call, null)
    }

    override fun onFailure(call: ApiCall?, e: Throwable?) {
        if (task != null) {
            task.getArgs()[0] = if ((e as? (RetrofitHttpEngine.HttpException))?.httpCode == 404) 0 else -1
            ThreadPools.mainExecutor.execute(task)
        }
    }

}
