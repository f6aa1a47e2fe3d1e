/*
 * Parses the GroupList array of a JSON reply into GroupChat objects and forwards them with the
 * code. Codes other than 10000 forward null.
 */
package com.zenvafen.timsdk

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenvafen.timsdk.entity.GroupChat

internal class GroupListCallback(private val callback: RequestCallback<List<GroupChat>>) : RequestCallback<JsonObject>() {

    override fun onResult(resultCode: Int, result: JsonObject?) {
        if (resultCode == ResponseCode.Result_OK) {
            try {
                val groups = gson.fromJson<ArrayList<GroupChat>>(result?.getAsJsonArray("GroupList"), TypeToken.getParameterized(ArrayList::class.java, GroupChat::class.java).type)
                callback.onResult(resultCode, groups)
            } catch (e: Exception) {
                e.printStackTrace()
                // A parse failure re-enters onResult with -5. That takes the else branch and gives
                // the wrapped callback -5 and null.
                onResult(ResponseCode.Result_Unknown_Error, null)
            }
        } else {
            callback.onResult(resultCode, null)
        }
    }
}
