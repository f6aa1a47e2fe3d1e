/*
 * Builds a delete filter for one userId and snsId pair. The arguments follow the placeholders in
 * order, so each value binds to the right column.
 */
package com.zenvafen.timsdk.dao

internal class UserCancelPraiseSnsDeleteTask(
        private val table: DaoKeys.SnsPraiseColumns.SnsPraiseTable,
        private val userId: String,
        private val snsId: String) : () -> List<String> {

    // Where clause first, followed by its arguments
    override fun invoke(): List<String> {
        val list = ArrayList<String>()
        list.add("${table.columnUserIdField} = ? AND ${table.columnSnsIdField} = ?")
        list.add(userId)
        list.add(snsId)
        return list
    }
}
