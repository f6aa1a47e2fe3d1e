/*
 * Subclass of c_2 whose g override only calls the superclass version.
 */
package com.jalvifen.zenvafen3.utils

internal class QuttsTaskAdapter : com.lorrerel.qutts.c_2() {

    override fun g(task: x0.c_2) {
        super.g(task)
    }
}
