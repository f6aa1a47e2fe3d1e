/*
 * Clears each group session's messages and collects the files they reference. When
 * isClearNoExistSession is set, it removes the session's table name from groupTables. It also
 * records the _id of any group whose isExist is false. It then pages through messages with a
 * non-blank local path, 1000 at a time, using GroupResourceCollector to fill the shared file and
 * directory sets. Last, it deletes the session's messages or clears its table, as
 * isDeleteSessionMsgTable selects.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.DaoKeys.GroupChatMessageColumns
import com.zenvafen.timsdk.entity.GroupChat
import kotlin.jvm.internal.Ref

class GroupSessionCleaner(
        private val isClearNoExistSession: Boolean,
        private val groupTables: MutableSet<String>,
        private val noExistGroupList: MutableSet<String>,
        private val isDeleteSessionMsgTable: Boolean,
        private val sessionResourceFileList: MutableSet<String>,
        private val sessionResourceDirList: MutableSet<String>
) : (List<GroupChat>) -> Unit {
    override fun invoke(sessionList: List<GroupChat>) {
        sessionList.forEach { session ->
            if (isClearNoExistSession) {
                groupTables.remove(GroupChatMessageColumns.getTableName(session.sessionId));
            }
            if (isClearNoExistSession && !session.isExist) {
                noExistGroupList.add(session._id)
            }
            //需要删除文件的会话，获取群聊会话引用的文件路径
            var criticalMsgTime = Ref.LongRef()
            // The cursor starts at Long.MAX_VALUE so the first page can include every message. The
            // collector replaces it after each page, and the loop stops only when an empty page
            // sets it to 0.
            criticalMsgTime.element = Long.MAX_VALUE
            //循环查询会话
            while (criticalMsgTime.element > 0) {
                IMDaoHelper.queryMessages(
                        session.sessionId, true, false, true, criticalMsgTime.element, 1000, true,
                        "${GroupChatMessageColumns.columnLocalFilePathField} IS NOT NULL AND length(trim(${GroupChatMessageColumns.columnLocalFilePathField})) > 0",
                        // 处理查询结果
                        handler = GroupResourceCollector(criticalMsgTime, sessionResourceFileList, sessionResourceDirList)
                )
            }
            if (isDeleteSessionMsgTable) {
                IMDaoHelper.deleteSessionMessages(session.sessionId, true, false)
            } else {
                IMDatabaseHelper.clearSessionTable(GroupChatMessageColumns, session.sessionId)
            }
        }
    }
}
