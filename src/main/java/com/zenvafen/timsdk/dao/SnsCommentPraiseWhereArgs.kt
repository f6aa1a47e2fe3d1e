package com.zenvafen.timsdk.dao

internal class SnsCommentPraiseWhereArgs(
    private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable,
    private val snsId: String,
    private val commentId: String
) : () -> List<String?> {
    override fun invoke(): List<String?> {
        return mutableListOf<String?>().apply {
            add("${table.columnSnsIdField} = ? AND ${table.columnCommentIdField} = ?")
            add(snsId)
            add(commentId)
        }
    }
}
