/*
 * Where clause of the media of one post.
 */
package com.zenvafen.timsdk.dao

internal class DeleteSNSMediaListTask(private val table: DaoKeys.SnsMediaColumns.SnsMediaTable, private val snsId: String) : () -> List<String?> {
    override fun invoke(): List<String?> {
        val list = ArrayList<String?>()
        // This is a prefix match on the id: for snsId "42", SUBSTR(id,1,3) must equal "42_", so an
        // id like "420_x" is not matched.
        list.add("SUBSTR(${table.columnIdField},1,${snsId.length + 1}) = ?")
        list.add("${snsId}_")
        return list
    }
}
