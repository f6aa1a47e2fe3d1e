/*
 * Builds a text ColorStateList in which the disabled and default states use -1, which as ARGB is
 * opaque white, and the pressed state uses 0xFF46B2E6.
 */
package com.jalvifen.zenvafen3.ui

import android.content.res.ColorStateList
import com.jalvifen.zenvafen3.utils.ColorStateListBuilder

internal object SnsTextColorProvider : (ColorStateListBuilder) -> ColorStateList {
    override fun invoke(builder: ColorStateListBuilder): ColorStateList = builder.run {
        addState(intArrayOf(-android.R.attr.state_enabled), -1)
        addState(intArrayOf(android.R.attr.state_pressed), 0xFF46B2E6.toInt())
        // The empty state set matches every state, and states are matched in order, so this entry
        // must stay last.
        addState(intArrayOf(), -1)
        build()
    }
}
