/*
 * Fills a ColorStateListBuilder with colors for the disabled and pressed states and a default,
 * then returns the built list.
 */
package com.jalvifen.zenvafen3.ui

import android.content.res.ColorStateList
import com.jalvifen.zenvafen3.utils.ColorStateListBuilder
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object DashBoardColorStateList : Lambda<ColorStateList>(1), Function1<ColorStateListBuilder, ColorStateList> {
    override fun invoke(it: ColorStateListBuilder): ColorStateList {
        it.addState(intArrayOf(-android.R.attr.state_enabled), -1)
        it.addState(intArrayOf(android.R.attr.state_pressed), -12143898)
        // A ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so it goes last.
        it.addState(IntArray(0), -1)
        return it.build()
    }
}
