package com.zenvafen.timsdk.dao

internal class RefreshSessionUnReadCount(
    private val isGroupChat: Boolean,
    private val sessionId: String,
    private val isExcludeVoip: Boolean
) : (Long) -> Unit {
    override fun invoke(l: Long) {
        TSessionManager.findUnReadMsgStateRecord(false)?.also { record ->
            if (isGroupChat) {
                record.setGroupUnReadMsgCountBySessionId(sessionId, l)
            } else if (isExcludeVoip) {
                record.setFriendUnReadMsgCountBySessionId(sessionId, l)
            }
        }
    }

}
