/*
 * Runs when the user confirms a birth date in the date dialog. It stores the date in the activity
 * and in RegisterData and shows it formatted. Users under 13 are sent to ParentConsentActivity,
 * flagged as registering, with step 1 kept. Everyone else has step reset to 0.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.utils.calculateAge
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.CalendarWheels
import java.util.Date

class BirthDatePickedCallback(
    private val calendarWheels: CalendarWheels<*>,
    private val activity: RegisterActivity
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        val calendar = calendarWheels.calendar
        activity.birthDate =
            calendar.time.time / 1000L * 1000L
        val data = RegisterData.getInstance()
        data.birthDate = activity.birthDate
        data.step = 1
        activity.findViewById<TextView>(R.id.tv_birth).text =
            String.format(
                activity.getString(R.string.format_birthday),
                calendarWheels.year,
                RegisterActivity.getMonths(activity)[calendarWheels.month],
                calendarWheels.day
            )
        activity.findViewById<TextView>(R.id.tv_birth).isSelected = false
        val instance = Date()
        instance.time = activity.birthDate
        if (calculateAge(instance) < 13) {
            activity.startActivityWith(
                ParentConsentActivity::class.java,
                ForRegisterIntentExtra
            )
        } else {
            data.step = 0
        }
        // The save runs after the age branch so that the final step value is stored.
        data.save()
    }
}
