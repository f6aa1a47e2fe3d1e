/*
 * Loads the SNS entries that one user published within an inclusive time window. The user id and
 * both times are bound as arguments, and SnsColumnReader fills the uid list fields.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.SNSEntity

internal class QuerySnsBetweenAction(private val pubUserId: String,
                                     private val startTime: Long,
                                     private val endTime: Long,
                                     private val callback: (List<SNSEntity>?) -> Unit): () -> Unit{
    override fun invoke() {
        val table = DaoKeys.SnsColumns.SnsTable
        // Both time bounds are inclusive, so a window of 100 to 200 includes entries published at
        // exactly 100 and 200.
        val sb = StringBuffer()
            .append("WHERE ")
            .append(table.columnUserIdField)
            .append(" = ? AND ")
            .append(table.columnPubTimeField)
            .append(" >= ? AND ")
            .append(table.columnPubTimeField)
            .append(" <= ?")
        val list = IMDatabaseHelper.queryListWithReader(table, SNSEntity::class.java, "",
            sb.toString(), arrayOf(pubUserId, "$startTime", "$endTime"), SnsColumnReader)
        // The helper's result, which may be null, goes to the callback unchanged.
        callback(list)
    }
}
