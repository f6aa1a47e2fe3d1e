/*
 * Loads the dashboard entries of one board user that were published within an inclusive time
 * window, and passes the helper's possibly null list to the callback.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.SNSDashBoard

internal class QueryMyDashBoardBetweenAction(private val boardUserId: String,
                                             private val startTime: Long,
                                             private val endTime: Long,
                                             private val callback: (List<SNSDashBoard>?) -> Unit): () -> Unit{
    override fun invoke() {
        val table = DaoKeys.SnsDashBoardColumns.SnsDashBoardTable
        val sb = StringBuffer()
            .append("WHERE ")
            .append(table.columnBoardUserIdField)
            .append(" = ? AND ")
            .append(table.columnPubTimeField)
            .append(" >= ? AND ")
            .append(table.columnPubTimeField)
            .append(" <= ?")
        // All three values are bound, and the times are passed as strings. For example, startTime
        // 100 and endTime 200 keep entries published from 100 through 200, both ends included.
        val list = IMDatabaseHelper.queryListWithArgs(table, SNSDashBoard::class.java, "",
            sb.toString(), arrayOf(boardUserId, "$startTime", "$endTime"))
        callback(list)
    }

}
