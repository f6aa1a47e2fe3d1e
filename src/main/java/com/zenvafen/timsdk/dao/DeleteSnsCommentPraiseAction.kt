package com.zenvafen.timsdk.dao

internal class DeleteSnsCommentPraiseAction(
    private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable,
    private val mDeleteTask: () -> List<String?>
) : () -> Unit {
    override fun invoke() {
        IMDatabaseHelper.delete(table, null, "", mDeleteTask)
    }
}
