/*
 * Turns calendar wheel values into display text. Types 0 (day) and 2 (year) go through format
 * strings. Type 1 (month) is a one-based lookup into the activity's month names, so value 1 gives
 * the first name.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.widgets.CalendarWheels

class RegisterDateFormatter(
    private val dayFormat: String,
    private val activity: RegisterActivity,
    private val yearFormat: String
) : CalendarWheels.ValueFormatter() {
    override fun format2(value: Int, type: Int): String {
        return when (type) {
            0 -> String.format(dayFormat, value.toString())
            1 -> RegisterActivity.getMonths(activity)[value - 1]
            2 -> String.format(yearFormat, value.toString())
            else -> value.toString()
        }
    }
}
