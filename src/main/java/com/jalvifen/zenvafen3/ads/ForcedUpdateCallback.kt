/*
 * Reads the forced-update reply and stores its IsForcedUpdate flag and Msg text in AppAdsManager.
 * When an update is forced, it schedules the given callback as message 2 on popupDeadline with
 * delay 200.
 */
package com.jalvifen.zenvafen3.ads

import com.lorrerel.qutts.ApiCall
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.config.ZenvafenApi

class ForcedUpdateCallback(
    private val callback: ()->Unit
) : ZenvafenApi.ResultCallback<JsonObject>() {
    override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<JsonObject>?) {
        if (isValidResponse(result)) {
            val data = result!!.data
            AppAdsManager.isForceUpdateNeeded = data["IsForcedUpdate"].asBoolean
            AppAdsManager.forceUpdateMessage = data["Msg"].asString
            if (AppAdsManager.isForceUpdateNeeded) {
                // Removing pending message 2 first leaves only one scheduled popup, even after
                // repeated replies.
                AppAdsManager.mainHandler.removeMessages(2)
                AppAdsManager.mainHandler.sendTaskDelayed(2, 200L, callback)
            }
        }
    }
}
