/*
 * Deletes one favourite.
 */
package com.zenvafen.timsdk.dao

/**
 * Deletes the favourite whose primary column equals id; the callback, if set, gets delete's result
 * on the thread that invoked the task.
 */
internal class DeleteIMFavoriteDataTask(private val id: String, private val callback: ((Boolean?) -> Unit)?) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.FavoriteColumns.FavoriteTable
        val result = IMDatabaseHelper.delete(table, null, "") { mutableListOf("${table.getPrimaryColumn()} = ?", id) }
        callback?.invoke(result)
    }
}
