/*
 * Bumps the shared counter, then waits up to 500 ms on value's monitor.
 */
package com.jalvifen.zenvafen3.ui.fragments

import kotlin.jvm.internal.Ref

internal class AllowedDeviceWaitCallback(private val count: Ref.IntRef) : (Any) -> Unit {
    override fun invoke(value: Any) {
        count.element++
        (value as Object).wait(500)
    }
}
