/*
 * Deferred bulk save: the Ref contents are read and cast when invoke runs, and the boolean result
 * goes to the optional callback.
 */
package com.zenvafen.timsdk.dao

import kotlin.jvm.internal.Ref

internal class SaveDataListCompletion(
    private val table: DaoKeys.TableSchema,
    private val entityList: List<*>,
    private val sessionId: String,
    private val callback: ((Boolean) -> Unit)?
) :() -> Unit {
    override fun invoke() {
        // If the refs hold anything other than a TableSchema and a String, the casts throw before
        // anything is saved.
        val saved = IMDatabaseHelper.saveDataList(
            table,
            entityList as List<Any>,
            sessionId
        )
        callback?.invoke(saved)
    }
}
