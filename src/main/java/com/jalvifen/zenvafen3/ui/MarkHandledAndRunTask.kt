/*
 * Sets the shared BooleanRef to true before running the wrapped token task, so anyone holding the
 * same ref can see it has been handled.
 */
package com.jalvifen.zenvafen3.ui

import kotlin.jvm.internal.Ref

class MarkHandledAndRunTask(private val hasHandled: Ref.BooleanRef,
                            private val getFcmTokenTask: () -> Unit
) : () -> Unit {

    override fun invoke() {
        hasHandled.element = true
        getFcmTokenTask.invoke()
    }
}
