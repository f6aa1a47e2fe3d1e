/*
 * Once a friend-list request finishes with code 10000, and the activity's pubUserId equals
 * TimSdk.imUserRefreshListeners, the activity reloads its SNS boards with the
 * friend-list-refreshed flag set.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.FriendGroup

class FriendRefreshCallback(private val activity: SNSListActivity) : RequestCallback<List<FriendGroup>>() {

    override fun onResultOnUiThread(code: Int, result: List<FriendGroup>?) {
        if (code == ResponseCode.Result_OK && activity.pubUserId == TimSdk.imUserRefreshListeners) {
            TimSdkLog.info(msg = "refreshNewestSNS after Refresh FriendList!!!")
            activity.loadSnsBoards(isFriendListRefreshed = true)
        }
    }

}
