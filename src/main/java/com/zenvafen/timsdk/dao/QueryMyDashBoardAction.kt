/*
 * Loads dashboard entries ordered by publish time in three modes: newest, at or before a time, or
 * at or after a time. The SQL is built as plain text with no bound arguments, and the helper's
 * possibly null list goes straight to the callback.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.SNSDashBoard

internal class QueryMyDashBoardAction(private val isLastNew: Boolean,
                                      private val otherCondition: String,
                                      private val limit: Int,
                                      private val isBefore: Boolean,
                                      private val criticalMsgTime: Long,
                                      private val callback: (List<SNSDashBoard>?) -> Unit): () -> Unit{
    override fun invoke() {
        val table = DaoKeys.SnsDashBoardColumns.SnsDashBoardTable
        val sb = StringBuffer()
        val pubTimeColumn = table.columnPubTimeField
        if (isLastNew) {
            // isLastNew takes priority over isBefore and ignores criticalMsgTime.
            sb.append("WHERE ").append(pubTimeColumn).append(" >= 0")
            if (otherCondition.isNotEmpty()) {
                sb.append(" AND ").append(otherCondition)
            }
            sb.append(" ORDER BY ").append(pubTimeColumn)
            // With a limit of zero or less, no direction keyword is added. The ORDER BY then sorts
            // ascending and every matching row is returned.
            if (limit > 0) {
                sb.append(" DESC LIMIT ").append(limit).append(" OFFSET 0")
            }
        } else {
            if (isBefore) {
                // Both bounds here are inclusive. For example, paging back from 1000 includes an
                // entry published at exactly 1000.
                sb.append("WHERE ").append(pubTimeColumn).append(" <= ").append(criticalMsgTime)
                if (otherCondition.isNotEmpty()) {
                    sb.append(" AND ").append(otherCondition)
                }
                sb.append(" ORDER BY ").append(pubTimeColumn)
                if (limit > 0) {
                    sb.append(" DESC LIMIT ").append(limit).append(" OFFSET 0")
                }
            } else {
                sb.append("WHERE ").append(pubTimeColumn).append(" >= ").append(criticalMsgTime)
                if (otherCondition.isNotEmpty()) {
                    sb.append(" AND ").append(otherCondition)
                }
                sb.append(" ORDER BY ").append(pubTimeColumn)
                if (limit > 0) {
                    sb.append(" ASC LIMIT ").append(limit).append(" OFFSET 0")
                }
            }
        }
        // No argument array is passed, and the SQL holds no placeholder.
        val list = IMDatabaseHelper.queryListWithArgs(table, SNSDashBoard::class.java, "", sb.toString())
        callback(list)

    }
}
