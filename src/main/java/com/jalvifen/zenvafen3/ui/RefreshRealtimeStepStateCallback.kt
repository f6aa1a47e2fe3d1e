/*
 * Handles the pedometer-status reply. A response counts as valid only when it is present with code
 * 200, and the verdict goes into the shared BooleanRef. On success, realtimeStepRefreshTime is
 * stamped with the synchronized clock.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.config.ZenvafenApi
import kotlin.jvm.internal.Ref

internal class RefreshRealtimeStepStateCallback(
    private val completed: Ref.BooleanRef,
    private val activity: StepsActivity
) :
    ZenvafenApi.ResultCallback<String>() {

    public override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
        return response != null && response.code == 200
    }

    public override fun onSuccess(call: ApiCall, response: ZenvafenApi.ApiResponse<String>?) {
        completed.element = isValidResponse(response)
        if (completed.element) {
            activity.realtimeStepRefreshTime = SystemTimeAdjuster.computeSynchronizedTime()
        }
    }
}
