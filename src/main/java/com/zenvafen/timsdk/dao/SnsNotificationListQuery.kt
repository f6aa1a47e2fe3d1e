/*
 * Pages through SNS notifications by time and returns the list through the callback. It can load
 * the latest page, an older page or a newer page relative to criticalMsgTime, and an optional raw
 * condition is added to the clause.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.SNSNotification

internal class SnsNotificationListQuery(
    private val isLastNew: Boolean,
    private val otherCondition: String,
    private val limit: Int,
    private val isBefore: Boolean,
    private val criticalMsgTime: Long,
    private val safeArgs: Array<String>?,
    private val callback: (List<SNSNotification>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val tableSchema = DaoKeys.SnsNotificationColumns.SnsNotificationTable
        val timeColumn = tableSchema.columnTimeField
        val buf = StringBuffer()

        // Latest load: all rows with a nonnegative time, newest first.
        if (isLastNew) {
            buf.append("WHERE $timeColumn >= 0")
            if (otherCondition.isNotEmpty()) {
                buf.append(" AND $otherCondition")
            }
            // The limit is always appended here, so a caller must pass a meaningful value.
            buf.append(" ORDER BY $timeColumn DESC LIMIT $limit OFFSET 0")
        } else {
            if (isBefore) {
                buf.append("WHERE $timeColumn < ${criticalMsgTime}")
                if (otherCondition.isNotEmpty()) {
                    buf.append(" AND $otherCondition")
                }
                buf.append(" ORDER BY $timeColumn DESC LIMIT $limit OFFSET 0")
            } else {
                // The newer-than page sorts ascending, so rows just after criticalMsgTime come
                // first.
                buf.append("WHERE $timeColumn > ${criticalMsgTime}")
                if (otherCondition.isNotEmpty()) {
                    buf.append(" AND $otherCondition")
                }
                buf.append(" ORDER BY $timeColumn ASC LIMIT $limit OFFSET 0")
            }
        }
        val where = buf.toString()
        // The built clause contains no placeholders, so any "?" in safeArgs must belong to
        // otherCondition.
        val list = IMDatabaseHelper.queryWithSafeArgs(
            tableSchema,
            SNSNotification::class.java,
            "",
            where,
            safeArgs
        )
        callback.invoke(list)
    }


}
