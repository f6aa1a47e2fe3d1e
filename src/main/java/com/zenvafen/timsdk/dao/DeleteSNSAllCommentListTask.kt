/*
 * Where clause of the comments of one post.
 */
package com.zenvafen.timsdk.dao

internal class DeleteSNSAllCommentListTask(private val table: DaoKeys.SnsCommentColumns.SnsCommentTable, private val snsId: String) : () -> List<String?> {
    override fun invoke(): List<String?> {
        val list = ArrayList<String?>()
        list.add("${table.columnSnsIdField} = ?")
        list.add(snsId)
        return list
    }
}
