/*
 * Turns a contact-info JSON reply into an ImUser. On resultCode 10000 it parses userinfo, sets the
 * friend state, and updates the cache, the matching Friend session, the database and the refresh
 * listeners before passing the user on. Any other code passes null.
 */
package com.zenvafen.timsdk

import com.google.gson.JsonObject
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.ImUser

internal class ContactInfoCallback(private val callback: RequestCallback<ImUser?>) : RequestCallback<JsonObject>() {

    override fun onResult(resultCode: Int, result: JsonObject?) {
        if (resultCode == ResponseCode.Result_OK && result != null) {
            val isFriend = result.getAsJsonPrimitive("IsFriend").asBoolean
            val user = PushMessageHandler.gson.fromJson(result.getAsJsonObject("userinfo"), ImUser::class.java)
            user?.run {
                // IsFriend true gives state 1; false gives -1.
                state = (if (isFriend) 1 else -1).toByte()
                TimSdk.imUserCache.put(_id, this)
                //更新会话
                ((TSessionManager.getSession(_id) as? Friend))?.also {
                    it.uinfo = this
                }
                //更新数据库
                IMDaoHelper.saveData(this, false)
                TimSdk.notifyImUserRefreshed(this)
            }
            // If userinfo parsed to null, the callback still gets code 10000 but with a null user.
            callback.onResult(resultCode, user)
        } else {
            callback.onResult(resultCode, null)
        }
    }
}
