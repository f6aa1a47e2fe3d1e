/*
 * Builds a WHERE clause for SNS posts from the paging flags, an optional publisher id and a raw
 * extra condition, and runs it on the SNS table. A column decoder fills the two uid-list fields
 * that need special parsing. The sorted list is then handed to the callback. Every branch adds
 * exactly one "?" placeholder when a publisher id is given and none otherwise, which the argument
 * array relies on.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.SNSEntity

internal class SnsListQuery(
    private val isLastNew: Boolean,
    private val specificPubUserId: String,
    private val otherCondition: String,
    private val limit: Int,
    private val isBefore: Boolean,
    private val criticalMsgTime: Long,
    private val callback: (List<SNSEntity>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val tableSchema = DaoKeys.SnsColumns.SnsTable
        val buf = StringBuffer()
        val pubTimeColumn = tableSchema.columnPubTimeField
        val userIdColumn = tableSchema.columnUserIdField
        // For the latest page, a publisher filter replaces the pubTime > 0 filter rather than
        // adding to it.
        if (isLastNew) {
            if (specificPubUserId.isEmpty()) {
                buf.append("WHERE $pubTimeColumn > 0")
            } else {
                buf.append("WHERE $userIdColumn = ?")
            }
            // otherCondition is pasted into the SQL text as it is, so its syntax must be valid
            // inside a WHERE clause.
            if (otherCondition.isNotEmpty()) {
                buf.append(" AND $otherCondition")
            }
            buf.append(" ORDER BY $pubTimeColumn")
            // DESC is added only together with a limit. With limit 0 the list comes back in
            // ascending publish order, and with limit 20 it comes back as the 20 newest, newest
            // first.
            if (limit > 0) {
                buf.append(" DESC LIMIT $limit OFFSET 0")
            }
        } else {
            // In the older-than branch, a criticalMsgTime of zero or less drops the time bound.
            // The query then degrades to all posts, or all posts of the one user.
            if (isBefore) {
                if (specificPubUserId.isNotEmpty()) {
                    buf.append("WHERE $userIdColumn = ?")
                    if (criticalMsgTime > 0) {
                        buf.append(" AND $pubTimeColumn < ${criticalMsgTime}")
                    }
                } else {
                    if (criticalMsgTime > 0) {
                        buf.append("WHERE $pubTimeColumn < ${criticalMsgTime}")
                    } else {
                        buf.append("WHERE $pubTimeColumn > 0")
                    }
                }
                if (otherCondition.isNotEmpty()) {
                    buf.append(" AND $otherCondition")
                }
                buf.append(" ORDER BY $pubTimeColumn")
                if (limit > 0) {
                    buf.append(" DESC LIMIT $limit OFFSET 0")
                }
            } else {
                // The newer-than branch mirrors the older one, but it uses ">" and ascending
                // order, so the posts nearest the boundary come first.
                if (specificPubUserId.isNotEmpty()) {
                    buf.append("WHERE $userIdColumn = ?")
                    if (criticalMsgTime > 0) {
                        buf.append(" AND $pubTimeColumn > ${criticalMsgTime}")
                    }
                } else {
                    if (criticalMsgTime > 0) {
                        buf.append("WHERE $pubTimeColumn > ${criticalMsgTime}")
                    } else {
                        buf.append("WHERE $pubTimeColumn > 0")
                    }
                }
                if (otherCondition.isNotEmpty()) {
                    buf.append(" AND $otherCondition")
                }
                buf.append(" ORDER BY $pubTimeColumn")
                if (limit > 0) {
                    buf.append(" ASC LIMIT $limit OFFSET 0")
                }
            }
        }
        val where = buf.toString()
        // The bind array is present exactly when the clause contains the user-id placeholder.
        val arg =
            if (specificPubUserId.isEmpty()) null else arrayOf(
                specificPubUserId
            )
        // The decoder returns true for every ListColumnField and false for all other fields.
        val list = IMDatabaseHelper.queryWithSafeArgs(
            tableSchema,
            SNSEntity::class.java,
            "",
            where,
            arg
        ) { snsEntity, field, cursor ->
            if (field is DaoKeys.ListColumnField) {
                val columnIndex = cursor.getColumnIndex(field.getPrimaryColumn())
                val fromDbValue = cursor.getString(columnIndex)
                // If decoding fails, or the decoder yields null so that "!!" throws, the error is
                // logged and that list field keeps its default value.
                try {
                    when (field) {
                        tableSchema.columnAllowUidListField -> {
                            snsEntity.Allow_Uid_List = field.fromDbValue(fromDbValue)!!
                        }
                        tableSchema.columnShieldUidListField -> {
                            snsEntity.Shield_Uid_List = field.fromDbValue(fromDbValue)!!
                        }
                        else -> {
                        }
                    }
                } catch (e: Exception) {
                    TimSdkLog.error(msg = "querySNSList() Type = $fromDbValue", exception = e)
                }
                // True is returned even after a failed decode.
                true
            } else {
                false
            }
        }
        callback.invoke(list)
    }

}
