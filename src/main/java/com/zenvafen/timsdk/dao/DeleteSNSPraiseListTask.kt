/*
 * Where clause of the praises of one post.
 */
package com.zenvafen.timsdk.dao

internal class DeleteSNSPraiseListTask(private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable, private val snsId: String) : () -> List<String?> {
    override fun invoke(): List<String?> {
        val list = ArrayList<String?>()
        list.add("${table.columnSnsIdField} = ?")
        list.add(snsId)
        return list
    }
}
