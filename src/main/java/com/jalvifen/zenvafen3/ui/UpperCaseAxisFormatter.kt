/*
 * Formats chart axis labels with ValueFormatter's formatting and upper-cases them in the default locale, with
 * a special rule for the zero label.
 */
package com.jalvifen.zenvafen3.ui

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Locale

/**
 * Upper-cases the axis labels; the zero label takes the suffix of the top label.
 */
class UpperCaseAxisFormatter : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        if (value != 0f)
            return super.getFormattedValue(value).uppercase(Locale.getDefault())
        else {
            // Formats the value at axis.mAxisRange divided by labelCount - 1 to see which suffix the other
            // labels use; labelCount must be above 1.
            val firstWeekday =
                super.getFormattedValue(axis!!.mAxisRange / (axis.labelCount - 1)).uppercase(Locale.getDefault())
            val lastDigit = firstWeekday
                .toCharArray()[firstWeekday.lastIndex]
            // For example, "5K" makes the zero label "0K", while "5" falls back to the plain
            // formatted zero.
            return if (lastDigit < '0' || lastDigit > '9') // last character is a suffix, not a digit
                "0$lastDigit"
            else
                super.getFormattedValue(value).uppercase(Locale.getDefault())
        }
    }
}
