/*
 * Builds the where-clause that matches the SNS table's primaryColumn to snsId, giving the
 * placeholder clause first and its argument second.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys

internal class ClearUnusedCallbackPrimaryWhere(private val snsId: String) : () -> List<String> {
    override fun invoke(): List<String> {
        val colParams: MutableList<String> = mutableListOf()
        colParams.add(DaoKeys.SnsColumns.SnsTable.getPrimaryColumn().toString() + " = ?")
        colParams.add(snsId)
        return colParams
    }
}
