/*
 * Deletes one greeting card by its message id.
 */
package com.zenvafen.timsdk.dao

/**
 * Deletes the greeting card whose primary column equals msgId, then passes delete's result to the
 * callback on the invoking thread, not through the main handler.
 */
internal class DeleteGreetingCardTask(private val msgId: String, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.GreetingCardColumns.GreetingCardTable
        val result = IMDatabaseHelper.delete(table, null, "") { mutableListOf("${table.getPrimaryColumn()} = ?", msgId) }
        callback?.invoke(result)
    }
}
