/*
 * Saves a newly fetched ads plan list. Before saving, it copies the video sizes of app-start video
 * items from the previously stored list, keyed by image id, so items still present keep their
 * sizes. It then stores the list with a synchronized refresh time and schedules message 1 on the
 * main handler to rerun the forced-update check at once.
 */
package com.jalvifen.zenvafen3.ads

import com.lorrerel.qutts.ApiCall
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.LogUtil

internal class RefreshAdsListCallback : ZenvafenApi.ResultCallback<List<AdsPlan>>() {
    override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<List<AdsPlan>>?) {
        if (isValidResponse(result)) {
            LogUtil.i(AppAdsManager.TAG, "refreshAdsList ${result?.rawData}")
            val videoSizes = mutableMapOf<String, String>()
            // Old sizes are gathered only when the new list is non-empty. An empty or null list
            // goes straight to saving.
            if (result?.data?.isNotEmpty() == true) {
                AppConfig.getList(AppConfig.ConfigKey.adsPlanList, AdsPlan::class.java)
                    ?.filter { it.Type == AdsPlan.TYPE_APP_Start }
                    ?.forEach {
                        it.Items?.forEach { item->
                            if (item.MediaType == "video") {
                                // Empty size strings are not recorded, so they can never be copied
                                // over.
                                if (item.videoSize1.length > 0) {
                                    videoSizes[item.Img1_id] = item.videoSize1
                                }
                                if (item.videoSize2.length > 0) {
                                    videoSizes[item.Img2_id!!] = item.videoSize2
                                }
                            }
                        }
                    }
            }
            if (videoSizes.isNotEmpty()) {
                result!!.data!!.filter { it.Type == AdsPlan.TYPE_APP_Start }
                    .forEach {
                        it.Items?.forEach { item->
                            if (item.MediaType == "video") {
                                // An item whose id isn't among the old sizes gets an empty size.
                                // For example, old sizes {a→"10"} with new items a and b give "10"
                                // for a and "" for b.
                                item.videoSize1 = videoSizes[item.Img1_id] ?: ""
                                item.videoSize2 = if (!item.Img2_id.isNullOrEmpty()) videoSizes[item.Img2_id] ?: "" else ""
                            }
                        }
                    }
            }
            AppConfig.put(AppConfig.ConfigKey.adsPlanList, result?.data)
            AppConfig.put(AppConfig.ConfigKey.adsLastRefreshTime, SystemTimeAdjuster.computeSynchronizedTime())
            AppAdsManager.mainHandler.removeMessages(1)
            // Any earlier message 1 is removed first, and delay 0 runs the check as soon as the
            // handler reaches it.
            AppAdsManager.mainHandler.sendTaskDelayed(1, 0L) { AppAdsManager.tryCheckCurrentVersionAppNeedForceUpdate() }
        }
    }

    /**
     * Failures only go through the base handling, so nothing is stored and the previous list and
     * refresh time stay in place.
     */
    override fun onFailure(call: ApiCall?, e: Throwable?) {
        super.onFailure(call, e)
    }
}
