package com.zenvafen.timsdk.dao

internal class RefreshSessionUnReadCount(
    private val isGroupChat: Boolean,
    private val sessionId: String,
    private val isExcludeVoip: Boolean
) : (Long) -> Unit {
    override fun invoke(unReadCount: Long) {
        TSessionManager.findUnReadMsgStateRecord(false)?.also { record ->
            if (isGroupChat) {
                record.setGroupUnReadMsgCountBySessionId(sessionId, unReadCount)
            } else if (isExcludeVoip) {
                record.setFriendUnReadMsgCountBySessionId(sessionId, unReadCount)
            }
        }
    }

}
