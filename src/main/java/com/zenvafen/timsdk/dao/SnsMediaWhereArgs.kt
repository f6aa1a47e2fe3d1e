package com.zenvafen.timsdk.dao

internal class SnsMediaWhereArgs(
    private val table: DaoKeys.SnsMediaColumns.SnsMediaTable,
    private val snsId: String
) : () -> List<String?> {
    override fun invoke(): List<String?> {
        return mutableListOf<String?>().apply {
            add("SUBSTR(${table.columnIdField},1,${snsId.length + 1}) = ?")
            add("${snsId}_")
        }
    }
}
