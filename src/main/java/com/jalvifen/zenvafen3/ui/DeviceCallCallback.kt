/*
 * When the API call succeeds, the response body is ignored and VoipConverseActivity is opened with
 * a call to the bound device.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.zenvafen.timsdk.VoipCall
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind

internal class DeviceCallCallback(private val activity: MainActivity, private val bind: Device_Bind) : ZenvafenApi.ResultCallback<Any?>() {
    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any?>?) {
        // The VoIP id is the serial number prefixed with D_, e.g. 12345 gives D_12345.
        val deviceVoipId = "D_" + bind.Serialnumber
        VoipConverseActivity.startVoipCall(
            activity.thisActivity, VoipCall(
                deviceVoipId,
                true, 1, false
            )
        )
    }
}
