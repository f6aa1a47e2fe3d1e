/*
 * Builds and drives the hour, minute, AM/PM and day-of-year wheel columns of a CalendarWheels date
 * picker, all reading from and writing to the builder's shared Calendar. The constructor fills the
 * label lists. setupWheelView styles each column, sizes its text, sets its start index from the
 * calendar and routes selection to onColumnSelected, which writes the choice into the calendar and
 * lets clampToRange pull the date back inside the builder's min and max. syncDate goes the other
 * way and moves every wheel to a given Date. The day wheel holds one year at a time; scrolling
 * past either end swaps in the adjacent year's labels through onYearScrolled and loadDays, and
 * both of these move the shared calendar.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.nispok.snackbar.Snackbar
import com.weigan.loopview.LoopView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.setDefaultCenterTextFont
import com.jalvifen.zenvafen3.utils.setDefaultOuterTextFont
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil
import com.nispok.snackbar.SnackbarManager

/**
 * The builder supplies the shared Calendar, the twelve-hour flag, the min and max dates and the
 * column views; dateFormat is the SimpleDateFormat pattern used for day labels.
 */
internal open class DateWheelAdapter(
    private val context: Context,
    private val builder: CalendarWheels.Builder<MyLoopView>,
    private var dateFormat: String
) : CalendarWheels.ColumnFactory<MyLoopView>() {


    private val calendar: Calendar = builder.calendar
    private val hourList: ArrayList<String>
    private val minuteList: ArrayList<String>
    private val ampmList: ArrayList<String>
    private val dayList: ArrayList<String>
    /**
     * Set once, by the first loadDays, to the last day label of that year; setupWheelView measures
     * this string to choose the text size.
     */
    private var currentDate: String
    private val currentYear: Int
    /**
     * Year whose days fill dayList; onYearScrolled lowers it freely but never raises it once it
     * reaches currentYear.
     */
    private var displayedYear: Int = 0
    /**
     * Day of year of the real today; in currentYear that slot shows todayLabel instead of a
     * formatted date.
     */
    private val todayDayOfYear: Int
    private val todayLabel: String
    /**
     * Width handed in by setWheelWidth; while it stays 0, setupWheelView falls back to a fixed
     * text size of 18.
     */
    private var wheelWidth: Int = 0


    init {
        currentDate = ""

        hourList = ArrayList(12)
        minuteList = ArrayList(60)
        ampmList = ArrayList(2)
        dayList = ArrayList(366)

        // loadDays overwrites the calendar's day of year, so the caller's day is saved here and
        // put back at the end.
        val savedDayOfYear = calendar.get(Calendar.DAY_OF_YEAR)

        val calendarNOW = Calendar.getInstance()

        // displayedYear starts from the builder calendar's year, and loadDays below fills the
        // list for that year.
        displayedYear = calendar.get(Calendar.YEAR)
        currentYear = calendarNOW.get(Calendar.YEAR)
        todayDayOfYear = calendarNOW.get(Calendar.DAY_OF_YEAR)

        todayLabel = context.getString(R.string.text_today)

        val twelveHour = builder.isTwelveHour
        // Length should be 12 or 24, depending on value given by builder.isTwelveHour()
        if (twelveHour)
            // Twelve-hour labels run 1..12, so index i shows hour i+1; onColumnSelected and
            // syncDate rely on this offset.
            for (i in 1..12)
                hourList.add(i.toString() + "")
        else
            for (i in 0..23)
                hourList.add(i.toString() + "")

        for (i in 0..59)
            // Two-digit labels keep index equal to minute, e.g. index 5 shows 05.
            minuteList.add(String.format("%02d", i))

        // 2 strings for AM and PM
        ampmList.add(context.getString(R.string.morn))
        ampmList.add(context.getString(R.string.even))

        loadDays(displayedYear)

        calendar.set(Calendar.DAY_OF_YEAR, savedDayOfYear)

    }


    /**
     * Refills dayList with one label per day of the year (365 or 366 entries, index = day of year
     * - 1), formatting each with dateFormat. It leaves the shared calendar set to that year and to
     * the last day it formatted.
     */
    private fun loadDays(year: Int) {
        dayList.clear()
        calendar.set(Calendar.YEAR, year)
        val maxDaysInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR)

        val sdf = SimpleDateFormat(dateFormat)

        for (i in 1..maxDaysInYear) {
            // Today's slot gets the label only, and the calendar is not moved for that day.
            if (year == currentYear && i == todayDayOfYear) {
                // Today
                dayList.add(todayLabel)
            } else {
                calendar.set(Calendar.DAY_OF_YEAR, i)
                dayList.add(sdf.format(calendar.time))
            }
        }

        // Only the first call sets currentDate, so later year switches keep the first measured
        // label.
        if (currentDate.isEmpty()) {
            currentDate = dayList[dayList.lastIndex]
        }
    }


    // A jump of almost a whole year means the day wheel wrapped around, so switch to the adjacent year
    private fun onYearScrolled(wheelview : MyLoopView, oldPosition: Int, newPosition: Int) {

        // Positions are indexes into dayList, so a step from index 0 back to the last index gives
        // a difference of 364 or 365.
        val offset = newPosition - oldPosition

        // A forward jump of 364 or more means the wheel wrapped backwards past January 1, so the
        // previous year is loaded; e.g. old 0 and new 364 lower the year by one.
        if (offset >= 364) {

            displayedYear --

            loadDays(displayedYear)

            wheelview.setItems(dayList)

            // Last index of the newly loaded year, e.g. 364 for a 365-day year; the wheel lands on
            // December 31.
            val maxYesterdayIndex = calendar.getActualMaximum(Calendar.DAY_OF_YEAR) - 1

            wheelview.setCurrentPosition(maxYesterdayIndex)

            // Shows the newly displayed year briefly so the jump is visible.
            SnackbarManager.show(Snackbar.with(context).text(displayedYear.toString())
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT))

        } else if (offset <= -364) {
            // Going forward past December 31 is allowed only while the shown year is before the
            // current year, so no later year is ever offered; newPosition, normally near index 0,
            // is kept.
            if (displayedYear < currentYear) {
                displayedYear ++
                loadDays(displayedYear)

                wheelview.setItems(dayList)
                wheelview.setCurrentPosition(newPosition)

                SnackbarManager.show(Snackbar.with(context).text(displayedYear.toString())
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT))
            }
        }
    }

    /**
     * Writes the selected index of one column into the shared calendar, using the column codes 3
     * hour, 4 minute, 6 AM/PM and 7 day of year, then lets clampToRange undo any choice outside
     * the builder's range.
     */
    private fun onColumnSelected(column: Int, wheelview : MyLoopView, item: Int) {
        when (column) {
            // hour column
            3 -> if (builder.isTwelveHour) {
                // Indexes 0..11 show labels 1..12, while Calendar.HOUR takes 0..11, so label 12
                // becomes 0: index 11 gives 12, then 0, and the AM/PM field picks the half of the
                // day.
                var hour = item + 1
                // hour should be in {1,2,3,4,...,11,0}
                if (hour == 12)
                    hour = 0
                calendar.set(Calendar.HOUR, hour)
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, item)
            }
            // minute column
            4 -> calendar.set(Calendar.MINUTE, item)
            // AM/PM column
            6 -> calendar.set(Calendar.AM_PM, if (item == 0) Calendar.AM else Calendar.PM)
            // day-of-year column
            7 -> calendar.set(Calendar.DAY_OF_YEAR, item + 1)
        }

        clampToRange(wheelview, item, column)
    }


    /**
     * Moves every wheel to date by loading it into the shared calendar and reading each field
     * back, the inverse of onColumnSelected's index mapping.
     */
    override fun syncDate(date: Date) {
        calendar.time = date
        val dateYear = calendar.get(Calendar.YEAR)
        if (dateYear != displayedYear) {
            displayedYear = dateYear
            loadDays(dateYear)
            (builder.getColumnView(7) as LoopView).setItems(dayList)
            calendar.time = date
        }
        calendar.get(Calendar.YEAR)
        calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_YEAR)
        // Calendar.HOUR gives 0..11 in twelve-hour mode.
        val currentHour : Int = if (builder.isTwelveHour) {
            calendar.get(Calendar.HOUR)
        } else {
            calendar.get(Calendar.HOUR_OF_DAY)
        }

        val currentMinute = calendar.get(Calendar.MINUTE)
        val currentAMPM = calendar.get(Calendar.AM_PM)
        calendar.get(Calendar.SECOND)

        val minuteCol = builder.getColumnView(4) as LoopView
        val hourCol = builder.getColumnView(3) as LoopView
        val dayCol = builder.getColumnView(7) as LoopView
        val amPmCol = builder.getColumnView(6) as LoopView

        minuteCol.setCurrentPosition(currentMinute)
        if (builder.isTwelveHour) {
            // Hour 0, shown as 12, sits at index 11 and any other hour h sits at h-1, e.g. 3 goes
            // to index 2.
            hourCol.setCurrentPosition(if (currentHour != 0) currentHour - 1 else 11)
        } else {
            hourCol.setCurrentPosition(currentHour)
        }
        dayCol.setCurrentPosition(currentDay - 1) // Day of year is in {1,2,3,...}
        // AM is 0 and PM is 1, matching the order of ampmList.
        amPmCol.setCurrentPosition(currentAMPM)
    }


    /**
     * Every column is this MyLoopView subclass; when position 0 is requested while 0 is already
     * selected, it also calls setInitPosition(0) before the normal setCurrentPosition.
     */
    override fun createColumn(): MyLoopView {
        return object : MyLoopView(context) {
            override fun setCurrentPosition(item: Int) {
                if (item == 0 && item == getSelectedItem()) {
                    setInitPosition(0)
                }
                super.setCurrentPosition(item)
            }
        }
    }


    /**
     * Returns an empty slot array of size i for the builder to fill.
     */
    override fun createColumns(i: Int): Array<MyLoopView?> {
        return arrayOfNulls(i)
    }


    /**
     * Only the day-of-year column is checked. The calendar's year, month and day of month are
     * compared field by field with maxDate and minDate, ignoring time of day. On a breach the
     * calendar is set to that bound, the wheel turns to its index, and a recursive call re-checks
     * the result. Example: a max of 10 March 2024 and a pick of 1 May 2024 give day of year 70, so
     * index 69.
     */
    open fun clampToRange(wheelview: LoopView, value: Int, column: Int) {
        if (column != 7) return
        // Returns quietly if the builder has no view for this column yet.
        val columnWV = builder.getColumnView(column) as MyLoopView? ?: return

        // Get current calendar values for year, month, day
        val startYear = calendar.get(Calendar.YEAR)
        val startMonth = calendar.get(Calendar.MONTH)
        val startDay = calendar.get(Calendar.DAY_OF_MONTH)

        // Check DateRange Max: Has the current calendar date passed the max?
        val maxDate = builder.maxDate

        if (maxDate != null) {
            val maxYear = maxDate.get(Calendar.YEAR)
            val maxMonth = maxDate.get(Calendar.MONTH)
            val maxDay = maxDate.get(Calendar.DAY_OF_MONTH)

            // Year is compared first, month only when the years are equal, and day only when the
            // months are equal as well.
            if (startYear > maxYear || startYear == maxYear && (startMonth > maxMonth || startMonth == maxMonth && startDay > maxDay)) {
                // Current calendar value w/ these settings is past the max date,
                // so let's change those settings and reflect the change so that
                // the wheel displays the exact maximum date.

                if (maxYear != displayedYear) {
                    displayedYear = maxYear
                    loadDays(maxYear)
                    columnWV.setItems(dayList)
                }
                calendar.set(Calendar.YEAR, maxYear)
                calendar.set(Calendar.MONTH, maxMonth)
                calendar.set(Calendar.DAY_OF_MONTH, maxDay)

                // Get the day of year with the reset last parameter
                val dayOfYearToDisplay = calendar.get(Calendar.DAY_OF_YEAR) - 1

                // Make sure the dayOfYear column shows the correct value
                columnWV.setCurrentPosition(dayOfYearToDisplay)

                // Re-validate new values by recursively calling
                // this method with the same column but new value
                clampToRange(columnWV, dayOfYearToDisplay, column)
                // The recursive call has already run the min check, so nothing more is done here.
                return
            }

        }

        // Check DateRange Min: Has the current calendar date passed the min?
        val minDate = builder.minDate

        if (minDate != null) {
            val minYear = minDate.get(Calendar.YEAR)
            val minMonth = minDate.get(Calendar.MONTH)
            val minDay = minDate.get(Calendar.DAY_OF_MONTH)

            if (startYear < minYear || startYear == minYear && (startMonth < minMonth || startMonth == minMonth && startDay < minDay)) {
                // Current calendar value w/ these settings is past the min date,
                // so let's change those settings and reflect the change so that
                // the wheel displays the exact minimum date.

                if (minYear != displayedYear) {
                    displayedYear = minYear
                    loadDays(minYear)
                    columnWV.setItems(dayList)
                }
                calendar.set(Calendar.YEAR, minYear)
                calendar.set(Calendar.MONTH, minMonth)
                calendar.set(Calendar.DAY_OF_MONTH, minDay)

                // Get the day of year with the reset last parameter
                val dayOfYearToDisplay = calendar.get(Calendar.DAY_OF_YEAR) - 1

                // Make sure the dayOfYear column shows the correct value
                columnWV.setCurrentPosition(dayOfYearToDisplay)

                // Re-validate new values by recursively calling
                // this method with the same column but new value
                clampToRange(columnWV, dayOfYearToDisplay, column)
            }

        }
    }


    /**
     * Must be called before setupWheelView for the width-based text fitting to apply.
     */
    fun setWheelWidth(width: Int) {
        wheelWidth  = width
    }


    /**
     * Styles one column, chooses its text size, picks its label list and start index from the
     * calendar, then adds it to parent and wires selection.
     */
    override fun attachColumn(parent: ViewGroup, wheelview: MyLoopView, columnType: Int) {

        var textSizeDp = 36f

        val dm = context.resources.displayMetrics
        val screenDensity = dm.density

        // Integer arithmetic gives the text two fifths of wheelWidth minus 2, e.g. 1000 gives 398;
        // a width of 0 gives -2, which takes the fixed 18 branch.
        val widthRemain = (wheelWidth * 2/5) - 2

        if (widthRemain > 0) {

            val maxTextSizePaint = Paint()
            maxTextSizePaint.color = Color.BLACK
            maxTextSizePaint.isAntiAlias = true
            maxTextSizePaint.textScaleX = 1.05f
            maxTextSizePaint.typeface =
                Typeface.createFromAsset(context.assets, AppContextHolder.FontNames.mediumFont)

            // Shrink the text until the longest date label fits the available width
            while (textSizeDp >= 12f) {

                // The size steps down by 0.5 from 36 and is scaled by screen density before
                // measuring; if even 12 is too wide, the loop ends at 11.5.
                val sizeInDP = textSizeDp * screenDensity
                maxTextSizePaint.textSize = sizeInDP

                val length = currentDate.length
                val widths = FloatArray(length)
                maxTextSizePaint.getTextWidths(currentDate, 0, length, widths)

                var sum = 0f
                for (k in 0 until length) {
                    sum += widths[k]
                }
                // Width of currentDate, summed per character and rounded up.
                val maxTextW = ceil(sum).toInt()

                if (maxTextW <= widthRemain) {
                    break
                } else {
                    textSizeDp -= 0.5f
                }
            }
        } else {

            textSizeDp = 18f
        }

        Log.w("initSetData", "loopview item字体大小为:" + textSizeDp + "dp")

        // Zero width with the weight of 1 set below gives each added column an equal share of the
        // row.
        val vp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        vp.gravity = Gravity.CENTER_VERTICAL

        val displayList: ArrayList<String>?

        wheelview.setDefaultCenterTextFont()
        wheelview.setDefaultOuterTextFont()

        wheelview.layoutParams = vp
        wheelview.setCenterTextColor(Color.WHITE)
        wheelview.setOuterTextColor(0xFF27292A.toInt())

        if (columnType == 7) {

            if (widthRemain > 0) {
                // For the day column, the block given to applyIfLocaleMatches with Constant.Locale_US
                // lowers the chosen size by 4; this applies only when width fitting was done.
                wheelview.applyIfLocaleMatches(Constant.Locale_US) {
                    textSizeDp -= 4
                }
            }

            // Draw-time selection changes feed onYearScrolled, which detects wrap-around and swaps
            // years.
            wheelview.setMyOnDrawSelectedItemChangedListener { oldPosition, newPosition ->
                onYearScrolled(wheelview, oldPosition, newPosition)
            }
        }

        wheelview.setTextSize(textSizeDp)

        when(columnType) {

            // hour column
            3 -> {

                // The start index comes from the calendar field: Calendar.HOUR 0..11 in twelve-hour
                // mode, at index h-1 with 0 at 11, HOUR_OF_DAY 0..23 otherwise.
                val pos = if (builder.isTwelveHour) {
                    if (calendar.get(Calendar.HOUR) != 0) calendar.get(Calendar.HOUR) - 1 else 11
                } else {
                    calendar.get(Calendar.HOUR_OF_DAY)
                }
                displayList = hourList

                vp.weight = 1f

                wheelview.setInitPosition(pos)
            }

            // minute column
            4 -> {

                val pos = calendar.get(Calendar.MINUTE)
                displayList = minuteList

                vp.weight = 1f

                wheelview.setInitPosition(pos)
            }

            // AM/PM column
            6 -> {

                val pos = calendar.get(Calendar.AM_PM)
                displayList = ampmList

                vp.weight = 1f

                // AM/PM has only two items, so it does not wrap around.
                wheelview.setNotLoop()
                wheelview.setInitPosition(pos)
            }

            // day-of-year column
            7 -> {

                val pos = calendar.get(Calendar.DAY_OF_YEAR)
                displayList = dayList

                vp.weight = 1f

                // Day of year is 1-based and list indexes are 0-based.
                wheelview.setInitPosition(pos - 1)
            }

            else -> displayList = null
        }

        // Only column types 3, 4, 6 and 7 have a list, so only they are added and given a listener
        // that routes to onColumnSelected with their type.
        if (displayList != null) {
            wheelview.setItems(displayList)
            parent.addView(wheelview)
            wheelview.setListener { selectedIndex ->
                onColumnSelected(columnType, wheelview, selectedIndex)
            }
        }

    }

}
