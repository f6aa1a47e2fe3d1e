/*
 * Builds the where-clause for the supplied SNS table's primaryColumn equal to snsId, with the
 * placeholder clause first and the id second.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys

class MyDashBoardDeleteTaskWhere(
    private val table: DaoKeys.SnsColumns.SnsTable,
    private val snsId: String
) : () -> List<String> {
    override fun invoke(): List<String> {
        val colParams: MutableList<String> = mutableListOf()
        colParams.add(table.getPrimaryColumn().toString() + " = ?")
        colParams.add(snsId)
        return colParams
    }
}
