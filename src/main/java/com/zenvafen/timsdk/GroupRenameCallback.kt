/*
 * Applies a group rename locally only after the server returns 10000. The new name goes to the
 * session, the database and the change listeners, and on failure the group is left untouched.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat

internal class GroupRenameCallback(
    private val group: GroupChat,
    private val newGroupName: String
) :
    ResultCallback.ResultHandler<Any?> {
    override fun handle(code: Int, data: Any?): Any? {
        if (code == ResponseCode.Result_OK) {
            this.group.GroupName = this.newGroupName
            TSessionManager.updateSession(this.group)
            IMDaoHelper.save(this.group, false)
            TimSdk.notifyChatGroupChanged(this.group)
        }
        return data
    }
}
