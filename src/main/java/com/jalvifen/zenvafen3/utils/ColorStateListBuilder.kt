/*
 * Keeps state sets and colors in parallel lists, so the i-th state set pairs with the i-th color,
 * then builds a ColorStateList from them. Order of addState calls matters, because ColorStateList
 * picks the first state set that matches.
 */
package com.jalvifen.zenvafen3.utils

import android.content.res.ColorStateList

class ColorStateListBuilder {

    private val stateSets = mutableListOf<IntArray>()
    private val stateColors = mutableListOf<Int>()

    fun addState(states: IntArray, color: Int): ColorStateListBuilder {
        stateSets.add(states)
        stateColors.add(color)
        return this
    }

    fun build(): ColorStateList {
        val stateArray = stateSets.toTypedArray()  // Array<IntArray>
        val colorArray = stateColors.toIntArray()  // IntArray

        return ColorStateList(stateArray, colorArray)
    }
}
