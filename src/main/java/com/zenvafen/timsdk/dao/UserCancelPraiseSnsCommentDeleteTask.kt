/*
 * Builds a delete filter that must match userId, snsId and commentId together. The three arguments
 * follow the clause in placeholder order, so reordering either side would bind the wrong values.
 */
package com.zenvafen.timsdk.dao

internal class UserCancelPraiseSnsCommentDeleteTask(
        private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable,
        private val userId: String,
        private val snsId: String,
        private val commentId: String) : () -> List<String> {

    // Where clause first, followed by its arguments
    override fun invoke(): List<String> {
        val list = ArrayList<String>()
        list.add("${table.columnUserIdField} = ? AND ${table.columnSnsIdField} = ? AND ${table.columnCommentIdField} = ?")
        list.add(userId)
        list.add(snsId)
        list.add(commentId)
        return list
    }
}
