/*
 * Deletes the rows its where-task selects.
 */
package com.zenvafen.timsdk.dao

internal class DeleteSNSAllCommentMediaListRunner(
    private val table: DaoKeys.SnsMediaColumns.SnsMediaTable,
    private val mDeleteTask: () -> List<String?>
) : () -> Unit {
    override fun invoke() {
        // Runs the where-task inside delete's lambda, mapping null entries to empty strings; there
        // is no callback, and delete's result is dropped.
        IMDatabaseHelper.delete(table, null, "") { mDeleteTask().map { it ?: "" }.toMutableList() }
    }
}
