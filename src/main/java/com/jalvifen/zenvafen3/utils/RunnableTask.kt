/*
 * A Runnable whose subclasses put their work in execute; run calls it and routes any throwable to
 * onError. The clearEarly flag decides whether the InnerClassHelper call on this happens at
 * construction or at the start of run.
 */
package com.jalvifen.zenvafen3.utils

import com.lorrerel.java.memoryleakfixer.InnerClassHelper

open class RunnableTask(private val runningArgs: Array<Any?>, private val clearEarly: Boolean = true) : Runnable {
    init {
        if (this.clearEarly) {
            InnerClassHelper.clearInnerClassInstanceAllImplicitReferences(this)
        }
    }

    open fun execute() {
        // The base version throws, so a subclass that does not override execute ends up in onError
        // through run.
        throw NullPointerException()
    }

    open fun getArgs(): Array<Any?> {
        return runningArgs
    }

    open fun onError(tr: Throwable) {
        tr.printStackTrace()
    }

    final override fun run() {
        if (!this.clearEarly) {
            InnerClassHelper.clearInnerClassInstanceAllImplicitReferences(this)
        }
        runCatching {
            execute()
        }.onFailure { e ->
            onError(e)
        }
    }
}
