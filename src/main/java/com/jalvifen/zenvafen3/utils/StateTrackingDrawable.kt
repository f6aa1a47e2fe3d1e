/*
 * Records every state and drawable pair added, besides registering it with StateListDrawable, so
 * callers can read the pairs back from states in the order they were added.
 */
package com.jalvifen.zenvafen3.utils

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

class StateTrackingDrawable : StateListDrawable() {
    inner class StateEntry {
        var stateSet: IntArray? = null
        var drawable: Drawable? = null
    }

    val states: MutableList<StateEntry>

    init {
        states = ArrayList()
    }

    override fun addState(stateSet: IntArray, drawable: Drawable) {
        super.addState(stateSet, drawable)

        states.add(StateEntry().apply {
            this.stateSet = stateSet
            this.drawable = drawable
        })
    }
}
