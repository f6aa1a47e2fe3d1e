/*
 * When invoked, sends the pedometer-status request for the activity's serial number, unless it is
 * not needed or an earlier reply already succeeded.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.createActivityProxy
import kotlin.jvm.internal.Ref

internal class RefreshRealtimeStepStateTask(
    private val needRefreshRealtimeStepState: Boolean,
    private val isRefreshRealtimeStepStateCompleted: Ref.BooleanRef,
    private val activity: StepsActivity
) : Function0<Unit> {
    override fun invoke() {
        refreshRealtimeStepState()
    }

    private fun refreshRealtimeStepState() {
        // The BooleanRef is shared with the callback, so after a successful reply later
        // invocations send nothing. A failed reply leaves it false, and the next invocation
        // retries.
        if (needRefreshRealtimeStepState && !isRefreshRealtimeStepStateCompleted.element) {
            RequestSender.enqueue(
                ZenvafenApi.requestPedometerStatus520.api
                    .request("{\"Serialnumber\":\"" + activity.serialNumber + "\"}"),
                createActivityProxy(
                    activity,
                    RefreshRealtimeStepStateCallback(isRefreshRealtimeStepStateCompleted, activity)
                )
            )
        }
    }
}
