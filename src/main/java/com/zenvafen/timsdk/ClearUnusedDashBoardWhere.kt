/*
 * Builds the where-clause for deleting dashboard rows whose pubSnsEntityIdColumn equals snsId,
 * giving the placeholder clause first and the id second.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys

class ClearUnusedDashBoardWhere(private val snsId: String) : () -> List<String> {
    override fun invoke(): List<String> {
        val colParams: MutableList<String> = mutableListOf()
        colParams.add(DaoKeys.SnsDashBoardColumns.SnsDashBoardTable.columnPubSnsEntityIdField.toString() + " = ?")
        colParams.add(snsId)
        return colParams
    }
}
