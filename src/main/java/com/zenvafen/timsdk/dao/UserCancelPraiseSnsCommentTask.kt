/*
 * Deletes praise rows through the helper, using the where clause and arguments that mDeleteTask
 * supplies.
 */
package com.zenvafen.timsdk.dao

internal class UserCancelPraiseSnsCommentTask(
        private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable,
        private val mDeleteTask: () -> List<String>) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        IMDatabaseHelper.delete(table, null, "", mDeleteTask)
    }
}
