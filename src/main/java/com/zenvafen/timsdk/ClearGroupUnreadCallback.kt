/*
 * On resultCode 10000 or 30004, removes the group's session and deletes the stored group chat. If
 * an unread record exists, it enables notification and sets the group's unread count to 0. The
 * result is passed through unchanged.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat

internal class ClearGroupUnreadCallback(private val group: GroupChat) : ResultCallback.ResultHandler<Any> {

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
