/*
 * Subclass of ApiCall whose setTask override only calls the superclass version.
 */
package com.jalvifen.zenvafen3.utils

internal class QuttsTaskAdapter : com.lorrerel.qutts.ApiCall() {

    override fun setTask(task: network.RequestTask?) {
        super.setTask(task)
    }
}
