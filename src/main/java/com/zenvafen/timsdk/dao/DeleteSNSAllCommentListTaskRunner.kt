/*
 * Deletes the rows its where-task selects.
 */
package com.zenvafen.timsdk.dao

internal class DeleteSNSAllCommentListTaskRunner(
    private val table: DaoKeys.SnsCommentColumns.SnsCommentTable,
    private val mDeleteTask: () -> List<String?>
) : () -> Unit {
    override fun invoke() {
        // Null entries from the where-task become empty strings so the lambda returns a
        // MutableList<String>; delete's result is not used and no callback is given.
        IMDatabaseHelper.delete(table, null, "") { mDeleteTask().map { it ?: "" }.toMutableList() }
    }
}
