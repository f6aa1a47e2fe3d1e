/*
 * Builds and runs a query for the media rows attached to comments on one SNS post, then passes the
 * resulting list to the callback. The filter depends on whether a specific comment is given, and
 * the ordering and window depend on the paging flags. All the work happens in one call to invoke,
 * on whatever thread calls it.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.SNSMediaEntity

internal class CommentMediaListQuery(
    private val specificCommentId: String,
    private val snsId: String,
    private val isLastNew: Boolean,
    private val limit: Int,
    private val isBefore: Boolean,
    private val criticalMsgTime: Long,
    private val callback: (List<SNSMediaEntity>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val tableSchema = DaoKeys.SnsMediaColumns.SnsMediaTable
        val deserializer = SnsMediaColumnReader
        val whereClause: StringBuffer
        val whereArgs: Array<String>
        // Comment media ids start with "SC_"
        if (specificCommentId.isNotEmpty()) {
            // With a comment id, one LIKE pattern matches both ids, for example "c1" and "s9" give
            // "%SC_c1_s9_%", with each underscore escaped so it matches only itself.
            whereClause =
                StringBuffer("WHERE ${tableSchema.columnIdField} LIKE ? ESCAPE '\\'")
            whereArgs = arrayOf("%SC\\_${escapeLike(specificCommentId)}\\_${escapeLike(snsId)}\\_%")
        } else {
            // With no comment id, the first three characters must equal "SC_" and the post id must
            // appear between underscores somewhere in the id.
            whereClause =
                StringBuffer("WHERE SUBSTR(${tableSchema.columnIdField},1,3) = ? AND ${tableSchema.columnIdField} LIKE ? ESCAPE '\\'")
            whereArgs =
                arrayOf("SC_", "%\\_${escapeLike(snsId)}\\_%")
        }
        val timeColumn = tableSchema.columnTimeField
        // The latest load has no lower bound beyond zero. Without a positive limit it returns every
        // row in ascending time; with one, DESC makes the cap keep the newest rows, newest first.
        if (isLastNew) {
            whereClause.append(" AND $timeColumn >= 0")
            whereClause.append(" ORDER BY $timeColumn")
            if (limit > 0) {
                whereClause.append(" DESC LIMIT $limit OFFSET 0")
            }
        } else {
            // Paging uses criticalMsgTime as an exclusive bound. Older pages come newest-first and
            // newer pages come oldest-first, and the limit is appended whatever its value.
            if (isBefore) {
                whereClause.append(" AND $timeColumn < $criticalMsgTime")
                whereClause.append(" ORDER BY $timeColumn DESC LIMIT $limit OFFSET 0")
            } else {
                whereClause.append(" AND $timeColumn > $criticalMsgTime")
                whereClause.append(" ORDER BY $timeColumn ASC LIMIT $limit OFFSET 0")
            }
        }
        val where = whereClause.toString()
        val list = IMDatabaseHelper.queryWithSafeArgs(
            tableSchema,
            SNSMediaEntity::class.java,
            "",
            where,
            whereArgs,
            deserializer
        )
        callback.invoke(list)
    }

    private fun escapeLike(value: String): String =
        value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

}
