/*
 * Builds a delete filter for media rows of one post: the "column = ?" clause first, then the post
 * id it binds.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys.SnsMediaColumns.SnsMediaTable as SNSMediaTable

internal class SnsMediaWhereArgs(private val snsId: String) : Function0<MutableList<String>> {
    override fun invoke(): MutableList<String> {
        val whereArgs = mutableListOf<String>()
        whereArgs.add("SUBSTR(${SNSMediaTable.columnIdField},1,${snsId.length + 1}) = ?")
        whereArgs.add("${snsId}_")
        return whereArgs
    }
}
