/*
 * Builds a delete filter for dashboard rows of one post: the "column = ?" clause first, then the
 * post id it binds.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys.SnsDashBoardColumns.SnsDashBoardTable as SNSDashBoardTable

internal class SnsDashBoardWhereArgs(private val snsId: String) : Function0<MutableList<String>> {
    override fun invoke(): MutableList<String> {
        val whereArgs = mutableListOf<String>()
        whereArgs.add("${SNSDashBoardTable.columnPubSnsEntityIdField} = ?")
        whereArgs.add(snsId)
        return whereArgs
    }
}
