/*
 * Parses a group-list response and hands GroupList to the wrapped callback, optionally capturing
 * ReverseGroupList into a reference the caller shares. Parse errors re-enter with -5, which
 * reaches the callback as -5 and null.
 */
package com.zenvafen.timsdk

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenvafen.timsdk.entity.FriendGroup
import kotlin.jvm.internal.Ref

internal class FriendGroupListCallback(
    private val withReverse: Boolean,
    private val callback: ResultCallback<List<FriendGroup>>,
    private val reverseGroupList: Ref.ObjectRef<List<FriendGroup>>
) :
    ResultCallback<JsonObject>() {
    override fun onResult(code: Int, data: JsonObject?) {
        if (code == 10000) {
            try {
                if (withReverse) {
                    val reverseList: List<FriendGroup>? = this.gson.fromJson<List<FriendGroup>>(
                        data?.getAsJsonArray("ReverseGroupList"),
                        TypeToken.getParameterized(ArrayList::class.java, FriendGroup::class.java).type
                    )
                    // The shared reference is only overwritten when parsing produced a list, so
                    // the caller's prior value survives a missing array.
                    if (reverseList != null) {
                        this.reverseGroupList.element = reverseList
                    }
                }
                val list: List<FriendGroup>? = this.gson.fromJson<List<FriendGroup>>(
                    data?.getAsJsonArray("GroupList"),
                    TypeToken.getParameterized(ArrayList::class.java, FriendGroup::class.java).type
                )
                // Runs after the reverse list is stored, so the callback can already read it from
                // the shared reference.
                this.callback.onResult(code, list)
            } catch (e: Exception) {
                e.printStackTrace()
                this.onResult(-5, null)
            }
        } else {
            this.callback.onResult(code, null)
        }
    }
}
