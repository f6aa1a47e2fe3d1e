/*
 * Removes all markers and shapes from the GoogleMap in args[0]; a null or non-map argument does
 * nothing.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.GoogleMap
import com.jalvifen.zenvafen3.utils.RunnableTask

class ClearMapTask(args: Array<Any?>) : RunnableTask(args) {

    override fun execute() {
        val arg = getArgs()[0]
        val map = if (arg is GoogleMap) arg else null
        map?.let {
            it.clear()
        }
    }
}
