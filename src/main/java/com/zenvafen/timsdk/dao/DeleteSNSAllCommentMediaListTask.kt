/*
 * Where clause of the media of one comment of a post (all comments when specificCommentId is empty).
 */
package com.zenvafen.timsdk.dao

internal class DeleteSNSAllCommentMediaListTask(private val specificCommentId: String, private val table: DaoKeys.SnsMediaColumns.SnsMediaTable, private val snsId: String) : () -> List<String?> {
    override fun invoke(): List<String?> {
        val list = ArrayList<String?>()
        if (specificCommentId.isEmpty()) {
            // With no comment id, this matches ids whose first three characters are exactly SC_
            // and that contain _snsId_ anywhere; SUBSTR makes the prefix test an exact comparison.
            list.add("SUBSTR(${table.columnIdField},1,3) = ? AND ${table.columnIdField} LIKE ? ESCAPE '\\'")
            list.add("SC_")
            list.add("%\\_${escapeLike(snsId)}\\_%")
        } else {
            list.add("${table.columnIdField} LIKE ? ESCAPE '\\'")
            list.add("%SC\\_${escapeLike(specificCommentId)}\\_${escapeLike(snsId)}\\_%")
        }
        return list
    }

    /**
     * Backslash is escaped first so the backslashes added for % and _ are not doubled; for example
     * a_1 becomes a\_1, which matches literally under ESCAPE '\'.
     */
    private fun escapeLike(value: String): String =
        value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
