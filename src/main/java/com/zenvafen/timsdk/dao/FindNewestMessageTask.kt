package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.BaseTMessage

internal class FindNewestMessageTask(
    private val sessionId: String,
    private val isGroupChat: Boolean,
    private val isExcludeVoip: Boolean,
    private val otherCondition: String,
    private val isAsync: Boolean,
    private val callback: (Long, BaseTMessage?) -> Unit
) : () -> Unit {
    override fun invoke() {
        IMDaoHelper.queryMessageList(
            sessionId,
            isGroupChat,
            true,
            false,
            0,
            1,
            isExcludeVoip,
            otherCondition, isAsync,
            callback = NewestMessageCallback(callback, isGroupChat, sessionId, isExcludeVoip)
        )
    }

}
