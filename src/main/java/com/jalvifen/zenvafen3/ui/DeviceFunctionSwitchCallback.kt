/*
 * Saves the function-switch data for a device as the current one in AppConfig. Extra fields are
 * filled in from the raw JSON object. When the response has no data, a default for serialNumber is
 * stored instead.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchData

class DeviceFunctionSwitchCallback(
    private val serialNumber: String
) : ZenvafenApi.ResultCallback<DeviceFunctionSwitchData>() {
    override fun isValidResponse(response: ZenvafenApi.ApiResponse<DeviceFunctionSwitchData?>?): Boolean {
        // Any non-null response counts as valid, without the base class checks.
        return response != null
    }

    override fun onSuccess(
        call: ApiCall,
        response: ZenvafenApi.ApiResponse<DeviceFunctionSwitchData?>?
    ) {
        if (isValidResponse(response)) {
            val existingData = response!!.data
            if (existingData != null) {
                val jsonElement = response.element
                if (jsonElement is JsonObject) {
                    existingData.fillExtraData(jsonElement)
                }
                AppConfig.put(AppConfig.ConfigKey.currentDeviceFunctionSwitchData, response.data)
            } else {
                // So every non-null response leaves a value stored for this serial number.
                val newData = DeviceFunctionSwitchData.CREATOR.createDefault(serialNumber)
                AppConfig.put(AppConfig.ConfigKey.currentDeviceFunctionSwitchData, newData)
            }
        }
    }

}
