/*
 * Clears each friend session's messages and collects the files they reference. When
 * isClearNoExistSession is set, it removes the session's table name from friendTables. It also
 * records the contactId of any friend whose fr_State is neither 1 nor 3. It then pages through
 * messages with a non-blank local path, 1000 at a time, with FriendResourceCollector filling the
 * shared file and directory sets. Last, it deletes the session's messages or clears its table,
 * depending on isDeleteSessionMsgTable.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.DaoKeys.ChatMessageColumns
import com.zenvafen.timsdk.entity.Friend
import kotlin.jvm.internal.Ref

class FriendSessionCleaner(
        private val isClearNoExistSession: Boolean,
        private val friendTables: MutableSet<String>,
        private val noExistFriendList: MutableSet<String>,
        private val isDeleteSessionMsgTable: Boolean,
        private val sessionResourceFileList: MutableSet<String>,
        private val sessionResourceDirList: MutableSet<String>
) : (List<Friend>) -> Unit {
    override fun invoke(sessionList: List<Friend>) {
        sessionList.forEach { session ->
            if (isClearNoExistSession) {
                friendTables.remove(ChatMessageColumns.getTableName(session.sessionId));
            }
            // 好友状态不为1或3时视为好友关系已不存在
            if (isClearNoExistSession && session.fr_State != 1.toByte() && session.fr_State != 3.toByte()) {
                noExistFriendList.add(session.contactId)
            }
            //需要删除文件的会话，获取好友会话引用的文件路径
            var criticalMsgTime = Ref.LongRef()
            // Starting at Long.MAX_VALUE lets the first query reach all messages. The collector
            // resets the cursor after each page, so the loop ends only when a page comes back
            // empty and sets it to 0.
            criticalMsgTime.element = Long.MAX_VALUE
            //循环查询会话
            while (criticalMsgTime.element > 0) {
                IMDaoHelper.queryMessages(
                        session.sessionId, false, false, true, criticalMsgTime.element, 1000, true,
                        "${ChatMessageColumns.columnLocalFilePathField} IS NOT NULL AND length(trim(${ChatMessageColumns.columnLocalFilePathField})) > 0",
                        // 处理查询结果
                        handler = FriendResourceCollector(criticalMsgTime, sessionResourceFileList, sessionResourceDirList)
                )
            }
            if (isDeleteSessionMsgTable) {
                IMDaoHelper.deleteSessionMessages(session.sessionId, false, false)
            } else {
                IMDatabaseHelper.clearSessionTable(ChatMessageColumns, session.sessionId)
            }
        }
    }
}
