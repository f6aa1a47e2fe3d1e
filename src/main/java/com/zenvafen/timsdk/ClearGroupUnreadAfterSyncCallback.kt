/*
 * Takes the same steps as ClearGroupUnreadCallback. On resultCode 10000 or 30004, the session is
 * removed, the stored chat is deleted, and the unread count is zeroed with notification enabled.
 * Any other code changes nothing.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat

internal class ClearGroupUnreadAfterSyncCallback(private val group: GroupChat) : ResultCallback.ResultHandler<Any> {

    override fun handle(resultCode: Int, result: Any?): Any? {
        if (resultCode == ResponseCode.Result_OK || resultCode == ResponseCode.Result_ChatGroup_Not_Exist) {
            TSessionManager.removeSession(group._id)
            IMDaoHelper.deleteGroupChat(group._id, true, false)
            TSessionManager.getUnReadMsgStateRecord()?.apply {
                canNotify = true
                setGroupUnReadMsgCountBySessionId(group.sessionId, 0)
            }
        }

        return result
    }
}
