/*
 * Builds the where-clause that matches dashboard rows by pubSnsEntityIdColumn, giving the
 * placeholder clause first and snsId second.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys

internal class MyDashBoardWhere(private val snsId: String) : () -> List<String> {
    override fun invoke(): List<String> {
        val colParams: MutableList<String> = mutableListOf()
        colParams.add(DaoKeys.SnsDashBoardColumns.SnsDashBoardTable.columnPubSnsEntityIdField.toString() + " = ?")
        colParams.add(snsId)
        return colParams
    }
}
