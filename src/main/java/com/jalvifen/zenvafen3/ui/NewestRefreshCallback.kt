/*
 * Reacts to the newest-SNS network refresh: when errorCode is 10000 or the refresh came from a
 * user swipe, it reloads the boards with afterNetworkRefresh set; otherwise, if snsId is empty, it
 * only dismisses loading.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.SNSEntity

class NewestRefreshCallback(
    private val fromUserSwipe: Boolean,
    private val activity: SNSListActivity
) : RequestCallback<List<SNSEntity>>() {

    override fun onResultOnUiThread(errorCode: Int, result: List<SNSEntity>?) {
        if (errorCode == ResponseCode.Result_OK || fromUserSwipe) {
            TimSdkLog.info(msg = "refreshNewestSNS after refreshNewestSNSFromNetWork errorCode $errorCode fromUserSwipe $fromUserSwipe")
            activity.loadSnsBoards(
                willOnlineRefresh = false,
                afterNetworkRefresh = true
            )
        } else if (activity.snsId.isEmpty()) {
            activity.dismissLoading()
        }
    }
}
