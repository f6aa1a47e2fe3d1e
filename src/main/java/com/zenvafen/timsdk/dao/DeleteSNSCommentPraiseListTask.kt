/*
 * Where clause of the praises of one comment.
 */
package com.zenvafen.timsdk.dao

internal class DeleteSNSCommentPraiseListTask(private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable, private val snsId: String, private val commentId: String) : () -> List<String?> {
    override fun invoke(): List<String?> {
        val list = ArrayList<String?>()
        // A row must match both snsId and commentId; the clause comes first and its two arguments
        // follow in placeholder order, as in the other where-tasks.
        list.add("${table.columnSnsIdField} = ? AND ${table.columnCommentIdField} = ?")
        list.add(snsId)
        list.add(commentId)
        return list
    }
}
