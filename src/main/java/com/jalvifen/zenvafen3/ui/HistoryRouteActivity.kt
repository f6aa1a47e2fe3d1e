/*
 * Provides a screen where the user picks a start and an end time, then asks a server for the bound
 * device's route between them and plays it back in a fragment. loadViewAndDataAfterOnCreate loads
 * the labels and the current date. It then has reloadYearData build the day-of-year list off the
 * main thread, and that list triggers initSetData on the UI thread to size and wire five wheels:
 * year, date, hour, minute and AM/PM. Every wheel listener writes into selectedIndexes and calls
 * updateTimeDisplay. That method copies those indexes into the shared calendar and stores the
 * formatted result in startTime or endTime, whichever selector is selected. The playback button
 * checks both times and the dataStatus bits before sending the request.
 */
package com.jalvifen.zenvafen3.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.weigan.loopview.LoopView
import com.weigan.loopview.OnItemSelectedListener
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.fragments.HistoryRoutePlaybackFragment
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.daysBetween
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.isLeapYear
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setCenterTextFont
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.listenWheelScrollState
import com.jalvifen.zenvafen3.utils.setOuterTextFont
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MyLoopView
import com.jalvifen.zenvafen3.widgets.RoundProgressBarWidthNumber
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.max

/**
 * The wheels, the two selector rows and the playback button all share selectedIndexes, calendar,
 * startTime and endTime, so each handler relies on the others having kept them consistent.
 */
class HistoryRouteActivity : BaseActivity()  {

    /**
     * This is the round progress widget added to the toolbar's right area by setupToolbar. It
     * stays null until setupToolbar runs, and only this class can replace it.
     */
    var progressBar: RoundProgressBarWidthNumber? = null
        private set

    /**
     * This is a bit field with one bit per wheel, indexed 0 to 4 in the order year, date, hour,
     * minute, AM/PM. Any non-zero value keeps the playback button disabled and makes its click a
     * no-op.
     */
    var dataStatus: Byte = 0
    /**
     * This is the shared calendar that updateTimeDisplay writes the picked fields into. It is
     * created in loadViewAndDataAfterOnCreate, and later code dereferences it with !!, so nothing
     * may run before that.
     */
    private var calendar: Calendar? = null
    private var currentYear: Int = 0
    /**
     * This is the year whose days the date wheel currently lists. The year wheel, the date wheel's
     * wrap-around handler and reloadYearData all change it.
     */
    private var selectedYear: Int = 0
    /**
     * This is the 1-based day of year of today. It caps the date wheel in the current year and
     * marks the entry replaced by the "today" text.
     */
    private var currentDayOfYear: Int = 0
    /**
     * This is the index into monthNames of the longest name. It is used only to build
     * wheelSampleText, so the font is sized for the widest month.
     */
    private var currentMonthIndex = 0
    private lateinit var monthNames : Array<String>
    /**
     * The per-month label lists are kept between calls. The fixed-length months are built once,
     * and only februaryDays is rebuilt because its length depends on the year.
     */
    private val januaryDays = mutableListOf<String>()
    private val februaryDays = mutableListOf<String>()
    private val marchDays = mutableListOf<String>()
    private val aprilDays = mutableListOf<String>()
    private val mayDays = mutableListOf<String>()
    private val juneDays = mutableListOf<String>()
    private val julyDays = mutableListOf<String>()
    private val augustDays = mutableListOf<String>()
    private val septemberDays = mutableListOf<String>()
    private val octoberDays = mutableListOf<String>()
    private val novemberDays = mutableListOf<String>()
    private val decemberDays = mutableListOf<String>()
    /**
     * This holds the months concatenated in order, so index i is day-of-year i+1. It has 365 or
     * 366 entries.
     */
    private val dateItems = mutableListOf<String>()
    private val hourItems = mutableListOf<String>()
    private val minuteItems = mutableListOf<String>()
    private val amPmItems = mutableListOf<String>()
    private var startTime = ""
    private var endTime = ""
    /**
     * This is the template for the selector text, with [time], [KK], [day], [month] and [year]
     * placeholders. reloadYearData uses a different local template of the same name for the wheel
     * items.
     */
    private var dayPattern = ""
    private var morningLabel = ""//上午
    private var afternoonLabel = ""//下午
    /**
     * This is the wire format of startTime and endTime. It is also used to parse them back when a
     * selector is reopened and when the span is validated.
     */
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * This is a representative widest wheel label that initSetData measures to choose a font size.
     * It is filled once by the first reloadYearData run, which must finish before initSetData.
     */
    private var wheelSampleText = ""
    /**
     * The slots are [0] 1-based day of year, [1] Calendar.AM_PM (0 or 1), [2] Calendar.HOUR 0..11
     * with 12 o'clock stored as 0, and [3] minute 0..59.
     */
    private val selectedIndexes = intArrayOf(0, 0, 0, 0)
    /**
     * minYear is the year shown at position 0 of the year wheel, so wheel position = year -
     * minYear. maxYear bounds the list length.
     */
    private val minYear = 1990
    private val maxYear = 2100

    /**
     * Returns the index of the first longest string. It returns 0 for an array of zero or one
     * elements and -1 for null. Ties keep the earlier index because only a strictly longer length
     * replaces the best, so {"May","June","July"} yields 1.
     */
    private fun indexOfLongest(ss: Array<String>?): Int {
        var result = 0
        if (ss != null) {
            if (ss.size > 1) {
                var best = ss[0]
                var i = 1
                val size = ss.size
                while (i < size) {
                    if (best.length < ss[i].length) {
                        best = ss[i]
                        result = i
                    }
                    i++
                }
            }
        } else {
            result = -1
        }
        return result
    }

    /**
     * Sets selectedYear, then rebuilds dateItems for that year. With fromNet the work runs on the
     * IO executor and ends by posting initSetData to the UI thread; that is the first-time setup
     * path. Otherwise it runs inline and also refreshes the date wheel. keepDateIndex is a 0-based
     * day-of-year position to select, and -1 means the last day of the year.
     */
    private fun reloadYearData(year: Int, keepDateIndex: Int, fromNet: Boolean) {
        selectedYear = year
        val r = Runnable {
            dateItems.clear()
            februaryDays.clear()
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, selectedYear)
            val isLeap = isLeapYear(calendar[Calendar.YEAR])
            val weekDays = context.resources.getStringArray(R.array.weeks_abbreviation)
            val dayPattern = getString(R.string.format_history_route_day)
            // 初始化默认显示文本（只初始化一次）
            if (wheelSampleText.isEmpty()) {
                // The sample pairs a two-digit day with the longest month name, so the width
                // measured later fits every real label.
                val sample = dayPattern.replace("[day]", "12")
                wheelSampleText = sample.replace("[month]", monthNames[currentMonthIndex])
            }

            // januaryDays is the guard for all seven 31-day months, because they are filled in the
            // same pass. Clearing only some of them would leave the others unbuilt or duplicated.
            if (januaryDays.isEmpty()) {
                for (day in 1..31) {
                    calendar.set(Calendar.MONTH, 0)
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                    val dayLabelPattern = dayPattern.replace("[day]", day.toString())
                    januaryDays.add(dayLabelPattern.replace("[month]", monthNames[0]))
                    calendar.set(Calendar.MONTH, 2)
                    marchDays.add(dayLabelPattern.replace("[month]", monthNames[2]))
                    calendar.set(Calendar.MONTH, 4)
                    mayDays.add(dayLabelPattern.replace("[month]", monthNames[4]))
                    calendar.set(Calendar.MONTH, 6)
                    julyDays.add(dayLabelPattern.replace("[month]", monthNames[6]))
                    calendar.set(Calendar.MONTH, 7)
                    augustDays.add(dayLabelPattern.replace("[month]", monthNames[7]))
                    calendar.set(Calendar.MONTH, 9)
                    octoberDays.add(dayLabelPattern.replace("[month]", monthNames[9]))
                    calendar.set(Calendar.MONTH, 11)
                    decemberDays.add(dayLabelPattern.replace("[month]", monthNames[11]))
                }
            }
            // 闰年：29天，平年：28天
            val februaryMaxDay: Int = if (isLeap) 29 else 28
            // February is rebuilt on every call because it was cleared above and has 29 entries in
            // a leap year and 28 otherwise. All later day-of-year positions shift by one between
            // the two cases.
            calendar.set(Calendar.MONTH, Calendar.FEBRUARY)
            // 生成2月份的日期列表
            for (day in 1..februaryMaxDay) {
                calendar.set(Calendar.DAY_OF_MONTH, day)
                // 格式化日期字符串：例如 "2月1日"、"2月2日" ... "2月28日"或"2月29日"
                februaryDays.add(
                    dayPattern.replace("[day]", day.toString())
                        .replace("[month]", monthNames[1]))
            }
            // aprilDays is the guard for the four 30-day months, which are filled together.
            if (aprilDays.isEmpty()) {
                for (day in 1..30) {
                    calendar.set(Calendar.MONTH, 3)
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                    val dayLabelPattern = dayPattern.replace("[day]", day.toString())
                    aprilDays.add(dayLabelPattern.replace("[month]", monthNames[3]))
                    calendar.set(Calendar.MONTH, 5)
                    juneDays.add(dayLabelPattern.replace("[month]", monthNames[5]))
                    calendar.set(Calendar.MONTH, 8)
                    septemberDays.add(dayLabelPattern.replace("[month]", monthNames[8]))
                    calendar.set(Calendar.MONTH, 10)
                    novemberDays.add(dayLabelPattern.replace("[month]", monthNames[10]))
                }
            }
            // The concatenation order must stay January to December so that list index = day of
            // year - 1. For example, in a leap year the first of March sits at index 31+29 = 60.
            dateItems.addAll(januaryDays)
            dateItems.addAll(februaryDays)
            dateItems.addAll(marchDays)
            dateItems.addAll(aprilDays)
            dateItems.addAll(mayDays)
            dateItems.addAll(juneDays)
            dateItems.addAll(julyDays)
            dateItems.addAll(augustDays)
            dateItems.addAll(septemberDays)
            dateItems.addAll(octoberDays)
            dateItems.addAll(novemberDays)
            dateItems.addAll(decemberDays)
            // Only in the current year, the entry for today, at index currentDayOfYear-1, is
            // replaced by the "today" text.
            if (selectedYear == currentYear){
                dateItems[currentDayOfYear-1] = getString(R.string.text_today)
            }
            // The hour labels run "1" to "12", so wheel index 11 shows 12. The minute labels are
            // zero-padded "00" to "59", so the index equals the minute.
            if (hourItems.isEmpty()) for (hour in 1..12) hourItems.add(hour.toString()+"")
            if (minuteItems.isEmpty()) for (minute in 0..59) minuteItems.add(String.format("%02d", minute))
            if (amPmItems.isEmpty()) {
                amPmItems.add(morningLabel)
                amPmItems.add(afternoonLabel)
            }

            // The year wheel is moved to the year just built, converted to a wheel position by
            // subtracting minYear.
            findViewById<LoopView>(R.id.loopView_year).setCurrentPosition(calendar[Calendar.YEAR] - minYear)
            // On the first load the wheels are not configured yet, so initSetData takes over
            // setting the items and initial positions.
            if (fromNet) {
                runOnUiThread { initSetData() }
            } else {
                findViewById<MyLoopView>(R.id.loopView_date).setItems(dateItems)
                // The shared calendar's year must change before getActualMaximum so the last-day
                // lookup uses the new year's length.
                this.calendar!![Calendar.YEAR] = selectedYear
                if (keepDateIndex == -1) {
                    // With -1, the last day of the year is selected, so 366 in a leap year is
                    // stored and wheel position 365 is shown.
                    selectedIndexes[0] = this.calendar!!.getActualMaximum(Calendar.DAY_OF_YEAR)
                    findViewById<MyLoopView>(R.id.loopView_date).setCurrentPosition(selectedIndexes[0] - 1)
                } else {
                    // selectedIndexes[0] stays 1-based while the wheel position is 0-based, hence
                    // the +1.
                    findViewById<MyLoopView>(R.id.loopView_date).setCurrentPosition(keepDateIndex)
                    selectedIndexes[0] = keepDateIndex + 1
                }
            }
        }
        if (fromNet) {
            ThreadPools.ioExecutor.execute(r)
        } else {
            r.run()
        }
    }

    /**
     * Sizes the shared wheel font to the screen, then configures every wheel and attaches all
     * listeners. It must run once after reloadYearData has filled dateItems, wheelSampleText and
     * the hour, minute and AM/PM lists, because it reads them directly.
     */
    private fun initSetData() {
        val density = resources.displayMetrics.density
        // 窗口宽度
        val screenWidth = resources.displayMetrics.widthPixels
        // 容器 margin
        val containerLp = findViewById<View>(R.id.wheel_container).layoutParams as ViewGroup.MarginLayoutParams
        // 可用宽
        val availableWidth = screenWidth - containerLp.leftMargin * 2
        // loopView 的列宽
        val itemWidth = availableWidth * 2 / 7 - 2
        // 测量与最大值最适配的字体大小
        val paint = Paint().apply {
            // This Paint only measures text. The medium font and 1.05 horizontal scale are applied
            // so the measurement matches how labels are drawn.
            color = Color.BLACK
            isAntiAlias = true
            textScaleX = 1.05f
            typeface = Typeface.createFromAsset(context.assets, AppContextHolder.TextStyles.mediumFont)
        }
        // 字符宽度数组（循环中复用）
        val widths = FloatArray(wheelSampleText.length)
        // The size starts at 36dp and drops by 0.5dp until the sample's summed character widths,
        // rounded up, fit the column. Example: a 1080 px wide screen with a 40 px margin gives
        // 1000 px available, 1000*2/7 = 285 by integer division, minus 2 gives a 283 px column. If
        // nothing fits down to 12dp, the loop exits at 11.5dp.
        var textSizeDp: Float = 36f // 最大字号
        loop@ while (textSizeDp >= 12f) {
            paint.textSize = textSizeDp * density
            // 一次获取所有字符宽度
            paint.getTextWidths(wheelSampleText, 0, wheelSampleText.length, widths)
            var totalWidth = 0f
            for (v in widths) totalWidth += v
            if (Math.ceil(totalWidth.toDouble()).toInt()<=itemWidth) break@loop
            textSizeDp -= 0.5f
        }
        // The block passed for Constant.Locale_US subtracts 4dp. The result is then capped at 20dp
        // for every locale.
        findViewById<MyLoopView>(R.id.loopView_date).applyIfLocaleMatches(Constant.Locale_US){textSizeDp-=4}
        if (textSizeDp>=20)textSizeDp=20f
        Log.w("initSetData", "loopview item字体大小为:${textSizeDp}dp")

        // 计算并设置可见高度
        val visibleHeight = max(DisplayUtils.dpToPx(this, textSizeDp * 1.8f) * 7, resources.displayMetrics.heightPixels/4)
        // The container must show seven rows of 1.8 times the text size, but it never gets shorter
        // than a quarter of the screen height. Example: at 20dp, 7 × 36dp = 252dp, converted to
        // pixels.
        val myLoopView = findViewById<MyLoopView>(R.id.loopView_date)
        myLoopView.getParentGroup()?.run {
            layoutParams?.height = visibleHeight
            requestLayout()
        }
        findViewById<MyLoopView>(R.id.loopView_date).setTextSize(textSizeDp)
        findViewById<MyLoopView>(R.id.loopView_date).setItemsVisibleCount(7)
        findViewById<MyLoopView>(R.id.loopView_date).setCenterTextColor(Color.WHITE)
        findViewById<MyLoopView>(R.id.loopView_date).setCenterTextFont()
        findViewById<MyLoopView>(R.id.loopView_date).setOuterTextFont()
        findViewById<MyLoopView>(R.id.loopView_date).setOuterTextColor(ContextCompat.getColor(context, R.color.habittracker_light_text))
        findViewById<MyLoopView>(R.id.loopView_date).setItems(dateItems)
        findViewById<MyLoopView>(R.id.loopView_date).setInitPosition(currentDayOfYear-1)

        findViewById<LoopView>(R.id.loopView_year).setItemsVisibleCount(7)
        findViewById<LoopView>(R.id.loopView_year).setTextSize(textSizeDp)
        findViewById<LoopView>(R.id.loopView_year).setCenterTextColor(Color.WHITE)
        findViewById<LoopView>(R.id.loopView_year).setCenterTextFont()
        findViewById<LoopView>(R.id.loopView_year).setOuterTextFont()
        findViewById<LoopView>(R.id.loopView_year).setOuterTextColor(ContextCompat.getColor(context, R.color.habittracker_light_text))
        // The list holds maxYear - minYear entries, so the last selectable year is maxYear - 1.
        findViewById<LoopView>(R.id.loopView_year).setItems(List(maxYear - minYear) {(minYear+it).toString()+""})
        findViewById<LoopView>(R.id.loopView_year).setInitPosition(currentYear-minYear)
        // isYearChanged and yearWrapped are captured by the listeners below. yearWrapped tells the
        // date listener that a forward wrap into a new year just happened.
        var isYearChanged = false
        var yearWrapped = false
        // Converts the wheel position to a year, and snaps the wheel back to the current year if
        // the user scrolls past it. The day-of-year position is kept across the year change, but
        // in the current year it goes no later than today.
        findViewById<LoopView>(R.id.loopView_year).setListener {
            var year = it + minYear
            // 限制年份上限
            if (year > currentYear) {
                findViewById<LoopView>(R.id.loopView_year).setCurrentPosition(currentYear - minYear)
                year = currentYear
            }
            var _datePos = findViewById<MyLoopView>(R.id.loopView_date).getSelectedItem() + 1
            // 如果切换到平年且当前在第366天，调整日期
            if (!isLeapYear(year) && _datePos > 365) {
                // The 366th day does not exist in a common year, so position 366 is clamped to
                // 365, which is the last day.
                _datePos = 365
            }
            if (year == currentYear && _datePos > currentDayOfYear) {
                _datePos = currentDayOfYear
            }
            isYearChanged = true
            // Passing a position, not -1, keeps the same day of year, and updateTimeDisplay then
            // rewrites whichever time is being edited.
            reloadYearData(year, _datePos - 1, false)
            updateTimeDisplay()
        }

        // 日期选择滚动监听
        findViewById<MyLoopView>(R.id.loopView_date).setMyOnDrawSelectedItemChangedListener { oldItem: Int, newItem: Int ->
            val offset = newItem-oldItem
            // 从第1天回绕到年末时切换到上一年
            if (offset >= 364) {
                // A jump of at least 364 positions can only mean the wheel looped backward from
                // the first day to the end of the list. The handler moves to the previous year and
                // selects its last day through the -1 argument. suppressNextCallback is called so
                // the date listener does not act on this jump as well.
                selectedYear -= 1
                reloadYearData(selectedYear,-1,false)
                updateTimeDisplay()
                findViewById<MyLoopView>(R.id.loopView_date).suppressNextCallback()
                LogUtil.facade.info(TAG, "selectedYear $selectedYear" + " newItem $newItem  oldItem $oldItem " + if (findViewById<LinearLayout>(R.id.selector_history_start).isSelected()) "fromTimeDefault $startTime" else "toTimeDefault $endTime")
            }
            // 从年末回绕到第1天时切换到下一年，不超过今年
            else if (offset <= -364) {
                // A jump of at least -364 means the wheel looped forward from the last day to the
                // first. The handler moves to the next year only while it is before the current
                // year, so the wheel never reaches a future year.
                if (selectedYear < currentYear) {
                    selectedYear += 1
                    yearWrapped = true
                    reloadYearData(selectedYear,0,false)
                    updateTimeDisplay()
                    findViewById<MyLoopView>(R.id.loopView_date).suppressNextCallback()
                    LogUtil.facade.info(TAG, "selectedYear $selectedYear" + " newItem $newItem  " + if (findViewById<LinearLayout>(R.id.selector_history_start).isSelected()) "fromTimeDefault $startTime" else "toTimeDefault $endTime")
                }
            }
        }


        // In the current year, days after today are refused. The selection is snapped back to
        // today and today is stored.
        findViewById<MyLoopView>(R.id.loopView_date).setListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // 检查是否为当前年份且超过今天
                if (selectedYear == currentYear && index + 1 > currentDayOfYear) {
                    // 如果刚刚发生年份跳转到1/365天，允许它
                    if (yearWrapped && index >= 364) {
                        // This handles the case where a forward wrap just changed the year and the
                        // reported index is still near the end of the list. The flag is consumed,
                        // and day 1 at position 0 is selected instead of today.
                        yearWrapped = false
                        selectedIndexes[0] = 1
                        findViewById<MyLoopView>(R.id.loopView_date).setCurrentPosition(0)
                    } else {
                        // 限制选择不能超过今天的序数
                        selectedIndexes[0] = currentDayOfYear
                        findViewById<MyLoopView>(R.id.loopView_date).setCurrentPosition(currentDayOfYear - 1)
                    }
                } else {
                    // This converts the 0-based wheel position into the 1-based day of year used
                    // by Calendar.DAY_OF_YEAR.
                    selectedIndexes[0] = index + 1
                }
                updateTimeDisplay()
            }
        })

        // 小时选择器
        findViewById<LoopView>(R.id.loopView_hour).setItemsVisibleCount(7)
        findViewById<LoopView>(R.id.loopView_hour).setCenterTextFont()
        findViewById<LoopView>(R.id.loopView_hour).setOuterTextFont()
        findViewById<LoopView>(R.id.loopView_hour).setOuterTextColor(ContextCompat.getColor(context, R.color.habittracker_light_text))
        findViewById<LoopView>(R.id.loopView_hour).setItems(hourItems)
        findViewById<LoopView>(R.id.loopView_hour).setCenterTextColor(Color.WHITE)
        // A stored hour of 0 means 12 o'clock, which sits at index 11. Any other hour h is at
        // index h-1.
        findViewById<LoopView>(R.id.loopView_hour).setInitPosition(if (selectedIndexes[2] == 0) 11 else selectedIndexes[2] - 1)
        findViewById<LoopView>(R.id.loopView_hour).setTextSize(textSizeDp)
        findViewById<LoopView>(R.id.loopView_hour).setListener {
            // Wheel index i shows label i+1. Label 12 is stored as 0 because Calendar.HOUR uses 0
            // for twelve. For example, index 2 stores 3, and index 11 stores 0.
            selectedIndexes[2] = it + 1
            if (selectedIndexes[2] == 12) selectedIndexes[2] = 0
            updateTimeDisplay()
        }


        findViewById<LoopView>(R.id.loopView_min).setItemsVisibleCount(7)
        findViewById<LoopView>(R.id.loopView_min).setCenterTextFont()
        findViewById<LoopView>(R.id.loopView_min).setOuterTextFont()
        findViewById<LoopView>(R.id.loopView_min).setOuterTextColor(ContextCompat.getColor(context, R.color.habittracker_light_text))
        findViewById<LoopView>(R.id.loopView_min).setItems(minuteItems)
        findViewById<LoopView>(R.id.loopView_min).setCenterTextColor(Color.WHITE)
        findViewById<LoopView>(R.id.loopView_min).setTextSize(textSizeDp)
        // The minute labels are 00 to 59, so the stored minute doubles as the wheel position.
        findViewById<LoopView>(R.id.loopView_min).setInitPosition(selectedIndexes[3])
        findViewById<LoopView>(R.id.loopView_min).setListener {
            selectedIndexes[3] = it
            updateTimeDisplay()
        }

        // The AM/PM wheel does not loop. Its index 0 is morningLabel and 1 is afternoonLabel,
        // matching Calendar.AM and Calendar.PM.
        findViewById<LoopView>(R.id.loopView_ap).setItems(amPmItems)
        findViewById<LoopView>(R.id.loopView_ap).setItemsVisibleCount(7)
        findViewById<LoopView>(R.id.loopView_ap).setCenterTextColor(Color.WHITE)
        findViewById<LoopView>(R.id.loopView_ap).setTextSize(textSizeDp)
        findViewById<LoopView>(R.id.loopView_ap).setNotLoop()
        findViewById<LoopView>(R.id.loopView_ap).setCenterTextFont()
        findViewById<LoopView>(R.id.loopView_ap).setOuterTextFont()
        findViewById<LoopView>(R.id.loopView_ap).setOuterTextColor(ContextCompat.getColor(context, R.color.habittracker_light_text))
        // This starts from the calendar's current AM/PM, the same value selectedIndexes[1] was
        // initialised with.
        findViewById<LoopView>(R.id.loopView_ap).setInitPosition(calendar!!.get(Calendar.AM_PM))
        findViewById<LoopView>(R.id.loopView_ap).setListener {
            selectedIndexes[1] = it
            updateTimeDisplay()
        }

        // The array order defines each wheel's bit in dataStatus: 0 year, 1 date, 2 hour, 3
        // minute, 4 AM/PM.
        val views = arrayOf(
            findViewById<LoopView>(R.id.loopView_year),
            findViewById<MyLoopView>(R.id.loopView_date),
            findViewById<LoopView>(R.id.loopView_hour),
            findViewById<LoopView>(R.id.loopView_min)
            ,findViewById<LoopView>(R.id.loopView_ap)
        )

        for ((index,view) in views.withIndex()) {
            // The position is stored as a view tag under R.id.view_index so other code can
            // identify the wheel from the view alone.
            view.setTag(R.id.view_index, index)
            view.listenWheelScrollState(index == 3) {
                // When the listener reports true, this wheel's bit is cleared; when it reports
                // false, the bit is set. Because all bits share one byte, the button state depends
                // on every wheel, not just this one.
                dataStatus = ExpandProtocol_582.changeBitValue(dataStatus, index, if (it) 0 else 1)
                // While any bit is set, the button gets the disabled background and is deselected,
                // regardless of the chosen times.
                if (dataStatus != 0.toByte()) {
                    findViewById<Button>(R.id.btn_playback).setBackgroundResource(R.drawable.bg_corner_bl_disable_translucent)
                    findViewById<Button>(R.id.btn_playback).isSelected = false
                } else if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    // The enabled look is applied only on the transition from deselected, so
                    // repeated callbacks do not rebuild the drawable. The tip texts are also
                    // brought back to full opacity.
                    if (!findViewById<Button>(R.id.btn_playback).isSelected) {
                        findViewById<Button>(R.id.btn_playback).isSelected = true
                        findViewById<TextView>(R.id.tv_tips).setTextColor(findViewById<TextView>(R.id.tv_tips).getTextColors().withAlpha(255))
                        findViewById<TextView>(R.id.tv_tips_content).setTextColor(findViewById<TextView>(R.id.tv_tips_content).getTextColors().withAlpha(255))
                        findViewById<Button>(R.id.btn_playback).setBackgroundCompat(
                            BitmapUtils.buildStateDrawable(
                                ContextCompat.getDrawable(context,R.drawable.bkg_corner_bl)!!,
                                ContextCompat.getDrawable(context, R.drawable.bkg_corner_bl_sel_translucent)!!
                            )
                        )
                    }
                } else {
                    findViewById<Button>(R.id.btn_playback).setBackgroundResource(R.drawable.bg_corner_bl_disable_translucent)
                    findViewById<Button>(R.id.btn_playback).isSelected = false
                }
            }
        }
    }

    /**
     * Writes the four selectedIndexes into the shared calendar and reads back the normalised
     * month, day and year. It then formats dayPattern and stores the value in whichever of
     * startTime or endTime is being edited. Finally it enables or disables the playback button
     * depending on whether both times are set.
     */
    private fun updateTimeDisplay() {
        // 获取当前日期对象
        if (calendar != null) {
            // The day of year is written before the hour fields. The calendar then resolves month
            // and day from it together with the year set by reloadYearData.
            calendar!![Calendar.DAY_OF_YEAR] = selectedIndexes[0]
            calendar!![Calendar.AM_PM] = selectedIndexes[1]
            calendar!![Calendar.HOUR] = selectedIndexes[2]
            calendar!![Calendar.MINUTE] = selectedIndexes[3]
        }
        val month = calendar!![Calendar.MONTH]
        val day = calendar!![Calendar.DAY_OF_MONTH]
        val year = calendar!![Calendar.YEAR]
        // The hour text shows 12 for a stored 0 and pads both parts to two digits. For example,
        // indexes [_, 1, 3, 5] give "03:05" with afternoonLabel. The stored string then carries
        // 15:05, because dateTimeFormat uses 24-hour HH.
        val getted = dayPattern.replace("[time]", "${String.format("%02d", if (selectedIndexes[2] != 0) selectedIndexes[2] else 12)}:${String.format("%02d", selectedIndexes[3])}")
                        .replace("[KK]", if (selectedIndexes[1] == 0) morningLabel else afternoonLabel)
                        .replace("[day]", day.toString())
                        .replace("[month]", monthNames[month])
                        .replace("[year]", year.toString())
        // If neither selector is selected, as right after start-up, no text or time is written,
        // and only the button state below is refreshed.
        if (findViewById<LinearLayout>(R.id.selector_history_start).isSelected) {
            findViewById<TextView>(R.id.tv_history_route_start).text = getString(R.string.title_history_route_start) + ": " + getted
            startTime = dateTimeFormat.format(calendar!!.time)
        } else if (findViewById<LinearLayout>(R.id.selector_history_end).isSelected) {
            findViewById<TextView>(R.id.tv_history_route_end).text = getString(R.string.title_history_route_end) + ": " + getted
            endTime = dateTimeFormat.format(calendar!!.time)
        }
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            if (!findViewById<Button>(R.id.btn_playback).isSelected) {
                findViewById<Button>(R.id.btn_playback).isSelected = true
                findViewById<TextView>(R.id.tv_tips).setTextColor(findViewById<TextView>(R.id.tv_tips).getTextColors().withAlpha(255))
                findViewById<TextView>(R.id.tv_tips_content).setTextColor(findViewById<TextView>(R.id.tv_tips_content).getTextColors().withAlpha(255))
                findViewById<Button>(R.id.btn_playback).setBackgroundCompat(
                    BitmapUtils.buildStateDrawable(
                        ContextCompat.getDrawable(context,R.drawable.bkg_corner_bl)!!,
                        ContextCompat.getDrawable(context, R.drawable.bkg_corner_bl_sel_translucent)!!
                    )
                )
            }
        } else {
            findViewById<Button>(R.id.btn_playback).setBackgroundResource(R.drawable.bg_corner_bl_disable_translucent)
            findViewById<Button>(R.id.btn_playback).isSelected = false
        }
    }

    /**
     * Makes the wheel panel visible when a selector is opened. If a time was already stored for
     * that selector, the year and date wheels are moved back to its year and day. Otherwise the
     * current wheel values are written straight into that selector through updateTimeDisplay.
     */
    private fun showWheelAndSync(time: String) {
        if (findViewById<View>(R.id.wheel_container).isShown == false) {
            findViewById<View>(R.id.wheel_container).visibility = View.VISIBLE
        }
        // A stored time that fails to parse is printed and leaves the wheels where they are.
        if (!TextUtils.isEmpty(time)) {
            try {
                val date = dateTimeFormat.parse(time)
                val cal = Calendar.getInstance()
                cal.time = date
                // Day of year is converted to a 0-based wheel position because reloadYearData
                // expects a list index here.
                reloadYearData(cal[Calendar.YEAR], cal[Calendar.DAY_OF_YEAR] - 1, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            updateTimeDisplay()
        }
    }

    /**
     * Sets the title, then replaces whatever is in the toolbar's right area with a 28dp round
     * progress indicator. The indicator is hidden at first and has a range of 0 to 100.
     */
    override fun setupToolbar() {
        super.setupToolbar()
            titleView?.setText(R.string.title_history_route)
            rightLayout?.run {
                this.removeAllViews()

                progressBar = RoundProgressBarWidthNumber(this@HistoryRouteActivity).apply {
                    setMax(100)
                    setIfDrawText(false)
                    setProgressUnReachedBarColor(-3942612)
                    setProgressUnReachedBarHeight(
                        DisplayUtils.dpToPx(
                            this@HistoryRouteActivity,
                            3f
                        )
                    )
                    setProgressReachedBarHeight(
                        DisplayUtils.dpToPx(
                            this@HistoryRouteActivity,
                            3f
                        )
                    )

                    setProgressReachedBarColor(-14464371)
                    progress = 0
                    // Drawing starts at 270 degrees, and the percentage text is turned off.
                    setStartAngle(270f)
                    visibility = ProgressBar.INVISIBLE
                }


                val size = DisplayUtils.dpToPx(this@HistoryRouteActivity, 28f)
                this.addView(progressBar, size, size)

                (progressBar?.layoutParams as ViewGroup.MarginLayoutParams).run {
                    // The layout params exist only after addView, so the horizontal margins must
                    // be set after the view is added.
                    val m = this@HistoryRouteActivity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin)
                    this.setLeftMarginCompat(m)
                    this.setRightMarginCompat(m)
                }

            }
    }

    /**
     * Setup order matters. The labels, monthNames and calendar fields must be set before
     * reloadYearData, because its background runnable and the later initSetData read them without
     * checks.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_history_route_v2)
        setupToolbar()
        dayPattern = getString(R.string.format_history_route_day1)
        morningLabel = getString(R.string.format_morning)
        afternoonLabel = getString(R.string.format_afternoon)
        monthNames = context.resources.getStringArray(R.array.month_short)
        // With a null array the result would be -1, but monthNames is a non-null resource array
        // here, so the result is a valid index.
        currentMonthIndex = indexOfLongest(monthNames)
        calendar = Calendar.getInstance()
        currentYear = calendar!!.get(Calendar.YEAR)
        currentDayOfYear = calendar!!.get(Calendar.DAY_OF_YEAR)
        // The selection starts at the current moment. HOUR already uses 0 for twelve, matching how
        // the hour wheel stores it.
        selectedIndexes[0] = currentDayOfYear
        selectedIndexes[1] = calendar!!.get(Calendar.AM_PM)
        selectedIndexes[2] = calendar!!.get(Calendar.HOUR)
        selectedIndexes[3] = calendar!!.get(Calendar.MINUTE)

        // The two states give the selector texts one color when selected and another when not.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_selected)
        )
        val colors = intArrayOf(

            -1182987,
            -6048838
        )
        findViewById<TextView>(R.id.tv_history_route_start).setTextColor(ColorStateList(states, colors))
        // The state-list is kept in each view's tag because the click handlers replace it with
        // plain black for a completed selector and need it back later. The end text's tag is taken
        // from the start text's colors, which are built from the same states and colors.
        findViewById<TextView>(R.id.tv_history_route_start).tag = findViewById<TextView>(R.id.tv_history_route_start).getTextColors()
        findViewById<TextView>(R.id.tv_history_route_end).setTextColor(ColorStateList(states, colors))
        findViewById<TextView>(R.id.tv_history_route_end).tag = findViewById<TextView>(R.id.tv_history_route_start).getTextColors()
        // Both selectors start deselected, so no time is recorded until the user taps one.
        findViewById<LinearLayout>(R.id.selector_history_start).isSelected = false
        findViewById<LinearLayout>(R.id.selector_history_end).isSelected = false
        // fromNet is true, so the day list is built on the IO executor and the wheels are
        // configured afterwards on the UI thread.
        reloadYearData(currentYear, 0, true)
        findViewById<LinearLayout>(R.id.selector_history_start).setOnClickListener {
            // Selecting the start row shows the end text in plain black if an end time is already
            // stored, and otherwise restores its state-list colors. The start text then gets its
            // state-list colors back before the wheels sync to startTime.
            if (endTime.isEmpty()) findViewById<TextView>(R.id.tv_history_route_end).setTextColor(findViewById<TextView>(R.id.tv_history_route_end).getTag() as ColorStateList) else findViewById<TextView>(R.id.tv_history_route_end).setTextColor(0xFF000000.toInt())
            findViewById<TextView>(R.id.tv_history_route_start).setTextColor(findViewById<TextView>(R.id.tv_history_route_start).getTag() as ColorStateList)
            findViewById<LinearLayout>(R.id.selector_history_end).isSelected = false
            findViewById<LinearLayout>(R.id.selector_history_start).isSelected = true
            showWheelAndSync(startTime)
        }
        // This mirrors the start row. The start text is reset from the end text's stored
        // state-list, or shown in black if a start time exists.
        findViewById<LinearLayout>(R.id.selector_history_end).setOnClickListener {
            if (startTime.isEmpty())
                findViewById<TextView>(R.id.tv_history_route_start).setTextColor(findViewById<TextView>(R.id.tv_history_route_end).getTag() as ColorStateList)
            else
                findViewById<TextView>(R.id.tv_history_route_start).setTextColor(0xFF000000.toInt())
            findViewById<TextView>(R.id.tv_history_route_end).setTextColor(findViewById<TextView>(R.id.tv_history_route_end).getTag() as ColorStateList)
            findViewById<LinearLayout>(R.id.selector_history_end).isSelected = true
            findViewById<LinearLayout>(R.id.selector_history_start).isSelected = false
            showWheelAndSync(endTime)
        }
        // The block passed for Constant.Locale_SIMPLIFIED_CHINESE applies fake bold to the button
        // text.
        findViewById<Button>(R.id.btn_playback).applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE){this.setFakeBold(true)}
        findViewById<Button>(R.id.btn_playback).setOnClickListener(View.OnClickListener {
            // The request is blocked if any wheel's bit is set in dataStatus or if either time is
            // missing.
            if (dataStatus != 0.toByte() || TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) { // 某列被锁，或起止未齐 -> 忽略
                return@OnClickListener
            }
            // The span must be strictly positive and at most 3 days as counted by daysBetween.
            // Each violation shows its own dialog and stops. A parse exception is printed and does
            // not stop the request.
            try {
                val s = dateTimeFormat.parse(startTime)
                val e = dateTimeFormat.parse(endTime)
                if (e.getTime() <= s.getTime()) {
                    showSimpleDialog(
                        R.string.cancel,
                        R.string.time_error_message, R.string.btn_ok
                    )
                    return@OnClickListener
                }
                val diff = s.daysBetween(e)
                if (diff > 3) {
                    showSimpleDialog(
                        R.string.cancel,
                         R.string.time_error_message1, R.string.btn_ok
                    )
                    return@OnClickListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The loading indicator shown here is dismissed in both the success and failure
            // callbacks.
            showDefaultProgressBar()
            val activity = this@HistoryRouteActivity
            // The query is a single-quoted JSON-like string holding the bound device's
            // Serialnumber and the two times in dateTimeFormat.
            RequestSender.send(
                ZenvafenApi.getDeviceTraceDataStrV2.getApi().request(
                    String.format(
                        "{'Sreialnumber':'%s','StartTime':'%s','EndTime':'%s'}",
                        AppConfig.getCurrentDeviceBind().Serialnumber, startTime, endTime
                    )
                ),
                createActivityProxy(
                    activity, object : ZenvafenApi.ResultCallback<String>() {
                        // The failure dialog must be shown on the main executor. Its right button
                        // retries by clicking playback again, which re-runs all the checks above.
                        override fun handleFailure(call: ApiCall?, throwable: Throwable?) {
                            super.handleFailure(call, throwable)
                            ThreadPools.mainExecutor.execute {
                                activity.dismissLoading()
                                activity.showSimpleTwoButtonsDialog(
                                    R.string.connection_error_title,
                                    R.string.connection_data_error_message,R.string.btn_cancel, R.string.network_error_refresh,object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                            super.onRightClick(dialog)
                                            activity.findViewById<Button>(R.id.btn_playback).performClick()
                                        }
                                    }
                                ).showWithMode(1)
                            }
                        }

                        override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<String>?) {
                            // An invalid response is routed to onFailure with the same call and a
                            // null throwable.
                            if (isValidResponse(result)) {
                                activity.dismissLoading()
                                val routeData = result!!.data
                                // A blank payload means there is nothing to play back, so a
                                // no-data dialog is shown instead of opening the fragment.
                                if (routeData.isBlank()) {
                                    activity.showSimpleDialog(
                                        R.string.no_data_title,
                                         R.string.at_present_device_has_not_any_data_message, R.string.btn_ok
                                    )
                                    return
                                }
                                val fragmentManager = supportFragmentManager
                                val fragmentTransaction = fragmentManager?.beginTransaction()
                                val historyRoutePlaybackFragment = HistoryRoutePlaybackFragment()
                                val args = Bundle()
                                args.putString("RouteData", result.data)
                                historyRoutePlaybackFragment.arguments = args
                                // The raw route string is passed under the "RouteData" key, and
                                // the fragment is added over content_frame and put on the back
                                // stack.
                                fragmentTransaction
                                    ?.add(R.id.content_frame, historyRoutePlaybackFragment, "HistoryRoutePlaybackFragment")
                                    ?.addToBackStack(null)
                                    ?.commitSafely(fragmentManager)
                            } else {
                                this.onFailure(call, null)
                            }
                        }
                    })
            )
        })
    }

    /**
     * With zero or one back-stack entry the activity finishes outright. The default back handling
     * runs only when two or more entries exist.
     */
    override fun onBackPressed() {
        val entryCount = supportFragmentManager?.backStackEntryCount?:0
        if (entryCount <= 1) {
            finish()
            return
        }
        super.onBackPressed()
    }

    /**
     * The toolbar's left button follows the same rule as the system back key.
     */
    override fun onToolbarLeftButtonClick(v: View) {
        onBackPressed()
    }

}
