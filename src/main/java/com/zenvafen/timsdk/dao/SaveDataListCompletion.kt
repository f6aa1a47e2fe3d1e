/*
 * Deferred bulk save: the Ref contents are read and cast when invoke runs, and the boolean result
 * goes to the optional callback.
 */
package com.zenvafen.timsdk.dao

import kotlin.jvm.internal.Ref

internal class SaveDataListCompletion(
    private val table: Ref.ObjectRef<*>,
    private val entityList: List<Any>,
    private val sessionId: Ref.ObjectRef<*>,
    private val callback: ((Boolean) -> Unit)?
) :() -> Unit {
    override fun invoke() {
        // If the refs hold anything other than a TableSchema and a String, the casts throw before
        // anything is saved.
        val b = IMDatabaseHelper.saveDataList(
            table.element as DaoKeys.TableSchema,
            entityList,
            sessionId.element as String
        )
        callback?.invoke(b)
    }
}
