/*
 * Adds tintIcon to a StateListDrawable for both the focused and the selected state.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable

internal class TintStateListLambda(private val tintIcon: BitmapDrawable) : (StateListDrawable) -> Unit {
    override operator fun invoke(it: StateListDrawable) {
        // StateListDrawable picks the first entry whose states match, so these entries must come
        // before any catch-all entry to show.
        it.addState(intArrayOf(android.R.attr.state_focused), tintIcon)
        it.addState(intArrayOf(android.R.attr.state_selected), tintIcon)
    }
}
