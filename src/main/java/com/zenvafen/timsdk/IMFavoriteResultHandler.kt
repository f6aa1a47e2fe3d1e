/*
 * Handles the reply to an add-favorite request. On code 10000 it asks the client listener to fill
 * the callback's jsonData and reads its `_id` as the favorite id. It then saves the favorite
 * locally, with FavoriteResultLogger reporting the outcome. The result is returned unchanged.
 */
package com.zenvafen.timsdk

import com.google.gson.JsonObject
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.IMFavoriteData
import com.zenvafen.timsdk.entity.TMessageType

class IMFavoriteResultHandler(private val callback: ResultCallback<Any>, private val userId: String, private val type: TMessageType, private val content: String) : ResultCallback.ResultHandler<Any> {
    override fun handle(code: Int, result: Any?): Any? {
        // 10000 为请求成功
        if (code == ResponseCode.Result_OK) {
            TimSdk.getClientListener()?.write(callback, "jsonData")
            val value = callback.jsonData
            if (value is JsonObject) {
                val favoriteId = value.get("_id").asString
                IMDaoHelper.saveData(IMFavoriteData(favoriteId, userId, type, content), false, FavoriteResultLogger(userId, type, content))
            }
        }
        return result
    }
}
