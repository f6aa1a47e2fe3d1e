/*
 * Stores the friend list for loginName in the childFriendsState map in AppConfig, removing the
 * entry when the list is null or empty; the map is read, changed and written back whole.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.ResultCallback
import com.zenvafen.timsdk.entity.Friend
import com.jalvifen.zenvafen3.config.AppConfig

/** Caches the friend (IM peer) list returned for a login name, dropping the entry when the list is empty. */
class FriendsCallback(private val loginName: String) : ResultCallback<List<Friend>>() {
    override fun onResult(code: Int, data: List<Friend>?) {
        // Any other result code leaves the stored map unchanged.
        if (code == ResponseCode.Result_OK) {
            val map = AppConfig.get(
                AppConfig.ConfigKey.childFriendsState,
                LinkedHashMap::class.java, LinkedHashMap<String, List<Friend>>()
            ) as LinkedHashMap<String, List<Friend>>
            if (data == null || data.isEmpty()) {
                map.remove(loginName)
            } else {
                map[loginName] = data
            }
            AppConfig.put(AppConfig.ConfigKey.childFriendsState, map)
        }
    }
}
