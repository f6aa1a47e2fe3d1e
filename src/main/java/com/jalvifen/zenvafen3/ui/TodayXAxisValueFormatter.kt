/*
 * Turns hour values on a 0–24 chart axis into sparse 12-hour labels. Only hours divisible by 4 get
 * a label, hour 12 also carries the afternoon marker, and hours 0 and 24 stay blank.
 */
package com.jalvifen.zenvafen3.ui

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.ifSameLocale

/**
 * Today's steps x-axis value formatter
 */
class TodayXAxisValueFormatter(private val activity: StepsActivity) : ValueFormatter() {
    private var afternoonLabel: String = ""

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val hour = value.toInt()
        return when {
            hour == 0 -> ""
            hour == 12 -> {
                if (afternoonLabel.isEmpty()) {
                    // The string is looked up only on the first hour-12 label and then reused.
                    afternoonLabel = activity.getString(R.string.format_afternoon)
                }

                var label = "$hour $afternoonLabel"
                activity.getLocaleCompat().ifSameLocale(Constant.Locale_SIMPLIFIED_CHINESE) {
                    // Simplified Chinese puts the afternoon label first
                    label = "${afternoonLabel}12点"
                }
                label
            }

            hour == 24 -> ""
            // This branch comes after the hour-12 case; otherwise 12 would print as "0". For
            // example, 8 gives "8" and 16 gives "4".
            hour % 4 == 0 -> {
                when {
                    hour < 12 -> "$hour"
                    else -> (hour - 12).toString()
                }
            }

            else -> ""
        }
    }
}
