/*
 * Builds the where-clause that matches dashboard rows by pubSnsEntityIdColumn, returning the
 * placeholder clause first and the snsId argument second.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys

internal class ClearUnusedCallbackDashBoardWhere(private val snsId: String) : () -> List<String> {
    override fun invoke(): List<String> {
        val colParams: MutableList<String> = mutableListOf()
        colParams.add(DaoKeys.SnsDashBoardColumns.SnsDashBoardTable.columnPubSnsEntityIdField.toString() + " = ?")
        colParams.add(snsId)
        return colParams
    }
}
