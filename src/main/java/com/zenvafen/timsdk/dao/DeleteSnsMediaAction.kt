package com.zenvafen.timsdk.dao

internal class DeleteSnsMediaAction(
    private val table: DaoKeys.SnsMediaColumns.SnsMediaTable,
    private val mDeleteTask: () -> List<String?>
) : () -> Unit {
    override fun invoke() {
        IMDatabaseHelper.delete(table, null, "", mDeleteTask)
    }
}
