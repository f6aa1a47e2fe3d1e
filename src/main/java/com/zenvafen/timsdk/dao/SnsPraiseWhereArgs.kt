package com.zenvafen.timsdk.dao

internal class SnsPraiseWhereArgs(
    private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable,
    private val snsId: String
) : () -> List<String?> {
    override fun invoke(): List<String?> {
        return mutableListOf<String?>().apply {
            add("${table.columnSnsIdField} = ?")
            add(snsId)
        }
    }
}
