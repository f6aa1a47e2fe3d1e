/*
 * Keeps a map from group key to friend list in AppConfig under CHILD_FRIENDS_STATE, then asks the
 * activity to refresh its pending-friend state. Only result code 10000 is acted on; any other code
 * leaves both the cache and the UI untouched.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.entity.Friend
import com.jalvifen.zenvafen3.config.AppConfig
import java.util.LinkedHashMap

internal class FriendListResultCallback(
    private val groupKey: String,
    private val activity: SettingsActivity
) : RequestCallback<List<Friend>>() {

    override fun onResult(resultCode: Int, result: List<Friend>?) {
        if (resultCode != ResponseCode.Result_OK) {
            return
        }
        // Reads the whole stored map and falls back to an empty LinkedHashMap when nothing is
        // stored. The full map is written back after the change.
        val cacheObject = AppConfig.get(
            AppConfig.ConfigKey.childFriendsState,
            LinkedHashMap::class.java,
            LinkedHashMap<String, List<Friend>>()
        )
        val friendCache = cacheObject as LinkedHashMap<String, List<Friend>>
        // A null or empty list removes the key instead of storing an empty entry.
        if (result.isNullOrEmpty()) {
            friendCache.remove(groupKey)
        } else {
            friendCache[groupKey] = result
        }
        AppConfig.put(AppConfig.ConfigKey.childFriendsState, friendCache)
    }

    override fun onResultOnUiThread(resultCode: Int, result: List<Friend>?) {
        if (resultCode == ResponseCode.Result_OK) {
            activity.updateUnHandleAddFriendsState()
        }
    }
}
