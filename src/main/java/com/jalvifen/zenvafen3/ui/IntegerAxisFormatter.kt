/*
 * Labels an axis with the integer part of each value and leaves zero blank, so 0.7 truncates to 0
 * and also shows nothing.
 */
package com.jalvifen.zenvafen3.ui

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class IntegerAxisFormatter : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val v = value.toInt()
        return when (v) {
            0 -> ""
            else -> "$v"
        }
    }
}
