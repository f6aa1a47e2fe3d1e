package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.GroupChat

internal class FindChatGroupCallback(private val callback: (GroupChat?) -> Unit) :
    (List<GroupChat>) -> Unit {
    override fun invoke(it: List<GroupChat>) {
        if (it.isNotEmpty()) {
            callback.invoke(it[0])
        } else {
            callback.invoke(null)
        }
    }
}
