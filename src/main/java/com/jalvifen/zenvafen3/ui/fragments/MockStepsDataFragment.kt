/*
 * Shows mock step records for a selected device, lets the user inspect them per day and edit or
 * clear them. MockStepsDataAdapter binds day rows, and a tap fills four column containers (time,
 * steps, duration, operate) through buildDetailRows, one view per record in each column. Edit
 * opens showStepsDialog, which writes the typed values back into the same StepsData objects and
 * runs a notify callback that recomputes totals or refreshes the tapped row. A two-page ViewPager,
 * watched by TabPageChangeListener, slides a tab button and sets the top margin of the detail
 * panel. The adapters, listener and dialogs share selectedPosition, isFirstPage and
 * skipPageCallback.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder.ColorValues
import com.jalvifen.zenvafen3.config.AppContextHolder.FontNames
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.daysBetween
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Mutable fields here are shared between the list adapters, the page listener and the dialog
 * callbacks, all of which run on the UI thread.
 */
class MockStepsDataFragment :BaseFragment(){

    /**
     * Horizontal travel of the tab button from the first tab to the second, in pixels; 0 means not
     * measured yet, and onPageScrolled fills it once.
     */
    var tabIndicatorWidth = 0f
    /**
     * When true, the next idle scroll state, scroll callback and page selection are ignored, and
     * the idle handler clears it again.
     */
    private var skipPageCallback = false
    /**
     * Together with isFirstPage, decides whether the detail panel sits below the pager height or
     * at defaultTopOffset.
     */
    private var isHeaderShown: Boolean = false
    private var topOffset: Int = 0
    private var defaultTopOffset: Int = 0
    /**
     * These lateinit day lists must be assigned before a row tagged 0, 1 or 2 is tapped, or
     * reading them throws UninitializedPropertyAccessException.
     */
    private lateinit var yesterdayMockStepsDataDetailList: List<StepsData>
    private lateinit var todayMockStepsDataDetailList: List<StepsData>
    /**
     * Reference day for daysBetween in row binding; onViewCreated overwrites its time from the
     * arguments.
     */
    private var todayDate: Date = Date()
    var isFirstPage: Boolean = true
    /**
     * Page views for the pager; instantiateItem force-unwraps them, so both slots must be set
     * before the pager lays out its pages.
     */
    val pageRecyclerViews = arrayOfNulls<RecyclerView>(2)
    private var selectedDevice: String = ""
    private lateinit var theDayBeforeYesterdayMockStepsDataDetailList: List<StepsData>

    private val firstPageAdapter = MockStepsDataAdapter()
    private val secondPageAdapter = MockStepsDataAdapter()
    /**
     * Adapter position of the highlighted row, shared by both adapters; -1 means none, and the
     * idle page handler resets it to -1.
     */
    private var selectedPosition = -1
    private val fullDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * One timed record; the objects are mutable and edited in place by the dialog and the Clear
     * button, so every list holding them sees the change.
     */
    open class StepsData{
        var timestamp = 0L
        var steps = 0
    }

    /**
     * Adds duration in seconds and calories to a record; day-level rows and editable detail rows
     * use this type.
     */
    class MockStepsData : StepsData(){
        var duration = 0
        var calories = 0
    }

    /**
     * Binds one row per day or record, and a tap shows its detail rows in the column containers.
     */
    inner class MockStepsDataAdapter : BaseQuickAdapter<MockStepsData, BaseViewHolder>(R.layout.item_mock_step){
        init {
            val adapter = this
            // A tap ignores the already selected row; otherwise it records the selection, builds
            // detail rows from the row's tag, and redraws the list so only the new row is
            // highlighted.
            setOnItemClickListener { quickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
                if (selectedPosition == position) {
                    return@setOnItemClickListener
                }
                selectedPosition = position
                val tag = view.tag
                // The tag is the day distance set in convert, so 0, 1 and 2 select today's,
                // yesterday's and the day before's record list, and any other value edits the
                // tapped row alone.
                val selectedDayType = tag  as Int
                if (selectedDayType == 0 || selectedDayType == 1 || selectedDayType == 2) {
                    val headerData: MockStepsData = getItem(position)
                    val list = when (selectedDayType) {
                        0 -> {
                            todayMockStepsDataDetailList
                        }
                        1 -> {
                            yesterdayMockStepsDataDetailList
                        }
                        2 -> {
                            theDayBeforeYesterdayMockStepsDataDetailList
                        }
                        else -> {
                            ArrayList<StepsData>()
                        }
                    }
                    // Day mode: the callback rebuilds the tapped row's totals from the whole day
                    // list after any edit or clear, so the header always matches its records.
                    buildDetailRows(list, headerData) {
                        headerData.steps = 0
                        var totalDuration = 0
                        val items = list
                        for (item in items) {
                            // The first non-zero record sets duration to 5 instead of adding half
                            // its steps, and each later record adds steps/2. Example: steps [0,
                            // 100, 40] give 0, then 5, then 5+20 = 25, with total steps 140.
                            if (headerData.steps == 0 && item.steps > 0){
                                totalDuration = 5
                            }else {
                                totalDuration += divideByTwo(item.steps)
                            }
                            headerData.steps += item.steps
                        }
                        headerData.duration = totalDuration
                        adapter.notifyItemChanged(position)
                    }
                } else {
                    // Single mode: the row's own record is the only detail row, and saving it only
                    // refreshes that row.
                    val data: MockStepsData = getItem(position)
                    buildDetailRows(listOf(data)) { adapter.notifyItemChanged(position) }
                }
                // A full refresh is needed because the highlight of the old selection must be
                // cleared as well as set on the new one.
                quickAdapter.notifyDataSetChanged()
            }
        }

        /**
         * Fills a row with steps, a formatted duration, calories in tv_distance, and a day label
         * picked by the day distance from todayDate.
         */
        override fun convert(holder: BaseViewHolder, detail: MockStepsData) {
            holder.setText(R.id.tv_steps, detail.steps.toString())
            holder.setText(R.id.tv_duration, formatDuration(detail.duration))
            val calendar = Date(detail.timestamp)
            // With pattern "d EEE" in Locale.US a date formats like "5 Sun", so dateParts[0] is
            // the day of the month and dateParts[1] is the English weekday.
            val dateStr = dayFormat.format(calendar)
            val dateParts = dateStr.split(" ")
            // The day count is stored on the item view as its tag and read by the click listener
            // to choose the detail list.
            val days = calendar.daysBetween(todayDate)
            val tvDay: TextView = holder.getView(R.id.tv_day)
            when (days) {
                0 -> {
                    tvDay.setText(R.string.global_today)
                }
                1 -> {
                    tvDay.setText(R.string.global_yesterday)
                }
                else -> {
                    tvDay.text = dateParts[0]
                }
            }
            holder.itemView.tag = days
            // Comparing with "Sun" works because dayFormat always uses US English weekday names.
            if (dateParts[1].equals("Sun", ignoreCase = true)) {
                holder.setTextColor(R.id.tv_weekday, Color.MAGENTA)
            } else {
                holder.setTextColor(R.id.tv_weekday, Color.WHITE)
            }
            val ruleParams = tvDay.layoutParams as ConstraintLayout.LayoutParams
            // Today and yesterday get a smaller green label with no end constraint; other days get
            // a larger day number held against left_devider, green only two days back.
            if (days == 0 || days == 1) {
                tvDay.setTextSize(14f)
                tvDay.setTextColor(Color.GREEN)
                ruleParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                ruleParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
            }else{
                ruleParams.endToEnd = R.id.left_devider
                ruleParams.rightToRight = R.id.left_devider
                tvDay.setTextSize(20f)
                tvDay.setTextColor(if (days == 2) Color.GREEN else Color.WHITE)
            }
            holder.setText(R.id.tv_weekday, dateParts[1])
            holder.setText(R.id.tv_distance, detail.calories.toString())
            // Highlight compares selectedPosition with the holder's current adapter position, so
            // it follows the row after notifyDataSetChanged.
            holder.itemView.setBackgroundColor(if (selectedPosition == holder.adapterPosition) 0x99C0CBD1.toInt() else Color.TRANSPARENT)

        }
    }

    private fun divideByTwo(value: Int): Int {
        return value / 2
    }

    /**
     * Places the detail panel under the pager or at defaultTopOffset, depending on page and
     * isHeaderShown, then adds a 32 px gap. Example: pager height 400 on the first page with the
     * header shown gives a top margin of 432.
     */
    private fun updateTopMargin() {
        topOffset = if (isFirstPage) {
            if (isHeaderShown) requireView().findViewById<ViewPager>(R.id.mViewPager).layoutParams.height else defaultTopOffset
        } else {
            if (isHeaderShown) defaultTopOffset else requireView().findViewById<ViewPager>(R.id.mViewPager).layoutParams.height
        }
        topOffset += 32
        val layoutParams = requireView().findViewById<LinearLayout>(R.id.mMockDataController).layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = topOffset
        requireView().findViewById<LinearLayout>(R.id.mMockDataController).layoutParams = layoutParams
        // Old detail rows are removed because they belong to the previous page's selection.
        clearContainers()
    }

    /**
     * Fixed US locale keeps the weekday token parsable in convert regardless of device language.
     */
    private val dayFormat = SimpleDateFormat("d EEE", Locale.US)

    /**
     * Serves the two fixed page views from pageRecyclerViews instead of inflating pages.
     */
    private val pagerAdapter = object : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the container child at the page's index.
            container.removeViewAt(position)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = pageRecyclerViews[position]!!
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return 2
        }
    }

    /**
     * Empties all four column containers together, so the i-th child of each one stays the same
     * record.
     */
    private fun clearContainers() {
        requireView().findViewById<LinearLayout>(R.id.container_time).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.container_steps).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.container_duration).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.container_operate).removeAllViews()
    }

    /**
     * Splits seconds into hours, minutes and seconds, padded to two digits. Example: 3725 gives h
     * = 1, m = 125/60 = 2, s = 5, so "01:02:05"; hours are not capped at 24.
     */
    private fun formatDuration(seconds: Int): String {
        val s = seconds % 60
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    /**
     * Creates one styled cell for the detail columns; every cell, including Edit and Clear, comes
     * from here so the rows look alike.
     */
    private fun getTextView(): TextView {
        val textView = TextView(requireView().findViewById<LinearLayout>(R.id.container_time).context)
        textView.setTextColor(ColorValues.white)
        textView.textSize = 16f
        textView.gravity = Gravity.CENTER
        textView.setTypefaceFromPath()
        return textView
    }

    /**
     * Moves and fades the tab button while the pager is dragged, then settles its text and
     * position and repositions the detail panel once scrolling stops.
     */
    inner class TabPageChangeListener : ViewPager.OnPageChangeListener{

        /**
         * lastPositionOffset holds the previous scroll fraction; its sign change against the
         * current one tells drag direction.
         */
        private var lastScrollState = 0
        private var lastPositionOffset = 0f

        /**
         * While scrolling, the tab container is disabled so taps cannot start a second page change
         * mid-animation.
         */
        override fun onPageScrollStateChanged(state: Int) {
            lastScrollState = state
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When skipPageCallback is set, this idle event only clears it.
                if (skipPageCallback) {
                    skipPageCallback = false
                } else {
                    // After a 16 ms delay the tab is re-enabled and snapped to the current page:
                    // label, full-opacity colour, translation 0 or tabIndicatorWidth, the panel
                    // margin, and no selected row.
                    requireView().findViewById<Button>(R.id.btn_tab).postDelayed({
                        requireView().findViewById<ConstraintLayout>(R.id.tabContainer).isEnabled = true
                        requireView().findViewById<Button>(R.id.btn_tab).setTextColor(ColorValues.textPrimaryColor)
                        requireView().findViewById<Button>(R.id.btn_tab).text =
                            if (isFirstPage) requireView().findViewById<TextView>(R.id.tv_tab1).text else requireView().findViewById<TextView>(R.id.tv_tab2).text
                        requireView().findViewById<Button>(R.id.btn_tab).translationX =
                            if (isFirstPage) 0f else tabIndicatorWidth
                        updateTopMargin()
                        selectedPosition = -1
                    }, 16)
                }
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.tabContainer).isEnabled = false
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            // Travel width is measured lazily because measured sizes are only valid after layout.
            // Example: container 600 px and button 300 px give 300 px of travel.
            if (tabIndicatorWidth == 0f) {
                tabIndicatorWidth =
                    (requireView().findViewById<ConstraintLayout>(R.id.tabContainer).measuredWidth - requireView().findViewById<Button>(R.id.btn_tab).measuredWidth) * 1.0f
            }
            // Skipped scrolls do not update lastPositionOffset.
            if (skipPageCallback) {
                return
            }
            // Needs a previous non-zero offset, so the first callback of a drag only records the
            // offset.
            if (lastPositionOffset > 0 && positionOffset != 0f) {
                requireView().findViewById<Button>(R.id.btn_tab).translationX =
                    tabIndicatorWidth * positionOffset
                var text: CharSequence
                // Near the first page (offset up to 0.25) the first tab's label fades as 1 -
                // offset; near the second (0.75 and up) the second tab's label shows with alpha
                // equal to the offset. Example: 0.2 gives tab1 at 0.8, 0.8 gives tab2 at 0.8.
                if (positionOffset <= 0.25f) {
                    text = requireView().findViewById<TextView>(R.id.tv_tab1).text
                    if (requireView().findViewById<Button>(R.id.btn_tab).text != text) {
                        requireView().findViewById<Button>(R.id.btn_tab).text = text
                    }
                    requireView().findViewById<Button>(R.id.btn_tab).setTextColor(
                        setColorAlpha(
                            ColorValues.textPrimaryColor,
                            (1 - positionOffset)
                        )
                    )
                } else if (positionOffset >= 0.75f) {
                    text = requireView().findViewById<TextView>(R.id.tv_tab2).text
                    if (requireView().findViewById<Button>(R.id.btn_tab).text != text) {
                        requireView().findViewById<Button>(R.id.btn_tab).text = text
                    }
                    requireView().findViewById<Button>(R.id.btn_tab).setTextColor(
                        setColorAlpha(
                            ColorValues.textPrimaryColor,
                            (positionOffset)
                        )
                    )
                } else {
                    // In the middle band the label keeps its text; forward drags use alpha offset
                    // from 0.3 on, and backward drags use 1 - offset.
                    if (positionOffset - lastPositionOffset > 0) {
                        if (positionOffset >= 0.3f) {
                            requireView().findViewById<Button>(R.id.btn_tab).setTextColor(
                                setColorAlpha(
                                    ColorValues.textPrimaryColor,
                                    positionOffset
                                )
                            )
                        }
                    } else {
                        requireView().findViewById<Button>(R.id.btn_tab).setTextColor(
                            setColorAlpha(
                                ColorValues.textPrimaryColor,
                                1 - positionOffset
                            )
                        )
                    }
                }
            }
            lastPositionOffset = positionOffset
        }

        /**
         * Tracks which page is current so the idle handler and updateTopMargin use it.
         */
        override fun onPageSelected(position: Int) {
            if (skipPageCallback) {
                return
            }
            isFirstPage = position == 0
        }

    }

    /**
     * Opens an edit dialog for one detail record. With isHideDuration only the steps field is
     * shown; otherwise calories (read-only) and duration fields follow. Confirm is enabled only
     * while every required field holds a number, and saving writes into data, the cell at index
     * position, and then runs notifyTask.
     */
    private fun showStepsDialog(isHideDuration:Boolean, position: Int, data: StepsData, notifyTask: () -> Unit) {
        val dialog = ZenvafenStyleDialog.createDialogWithText(baseActivity!!, "Mock Data Settings", null)
        val etSteps = EditText(baseActivity!!)
        etSteps.setBackgroundResource(R.drawable.shape_border_gray_2)
        etSteps.setHintTextColor(ColorValues.disabledColor)
        etSteps.setTextColor(ColorValues.textPrimaryColor)
        etSteps.setTextSize(15f)
        etSteps.setInputType(InputType.TYPE_CLASS_NUMBER)
        etSteps.setTypefaceFromPath(FontNames.regularFont)
        etSteps.setGravity(Gravity.CENTER)
        etSteps.hint = "Input steps"
        val etCalories = EditText(baseActivity!!)
        etCalories.setBackgroundResource(R.drawable.shape_border_gray_2)
        etCalories.setHintTextColor(ColorValues.disabledColor)
        etCalories.setTextColor(ColorValues.textPrimaryColor)
        etCalories.setTextSize(15f)
        etCalories.setInputType(InputType.TYPE_CLASS_NUMBER)
        etCalories.setTypefaceFromPath(FontNames.regularFont)
        etCalories.setGravity(Gravity.CENTER)
        etCalories.hint = "Calories (set 0 will follow watch)"
        val etDuration = EditText(baseActivity!!)
        etDuration.setBackgroundResource(R.drawable.shape_border_gray_2)
        etDuration.setHintTextColor(ColorValues.disabledColor)
        etDuration.setTextColor(ColorValues.textPrimaryColor)
        etDuration.setTextSize(15f)
        etDuration.setInputType(InputType.TYPE_CLASS_NUMBER)
        etDuration.setTypefaceFromPath(FontNames.regularFont)
        etDuration.setGravity(Gravity.CENTER)
        etDuration.hint = "Walked Duration (Seconds)"
        // Indexes 0, 1 and 2 match bits 0, 1 and 2 of the flag masks below and the loop variable
        // of the text watchers.
        val editTexts = arrayOf(etSteps, etCalories, etDuration)
        dialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_confirm)
        dialog.resetPopLineMargin()
        dialog.setPopLineVisibility(View.GONE)
        dialog.getTitleView().gravity = Gravity.CENTER
        dialog.setDismissMode()
        val contentView = LinearLayoutCompat(baseActivity!!)
        contentView.layoutParams = LinearLayout.LayoutParams(-1,-2)
        contentView.orientation = LinearLayout.VERTICAL
        contentView.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // A transparent divider of smallMarginPx height spaces the fields, since
        // SHOW_DIVIDER_MIDDLE draws it only between children.
        val smallMarginPx = ZenvafenStyleDialog.smallMarginPx
        val divider = GradientDrawable()
        divider.shape = GradientDrawable.RECTANGLE
        divider.setColor(Color.TRANSPARENT)
        divider.setSize(-1, smallMarginPx)
        contentView.dividerDrawable = divider
        contentView.addView(editTexts[0], -1, -2)
        if (!isHideDuration) {
            contentView.addView(editTexts[1], -1, -2)
            contentView.addView(editTexts[2], -1, -2)
        }
        dialog.setContentView(contentView)
        // bit 0: steps, bit 1: calories, bit 2: duration
        val enabledFlags =  if (isHideDuration) 0b001 else 0b111
        // Start state: in full mode only the calories bit is set, because its field is prefilled
        // and disabled so it can never fire a watcher.
        var completeFlags = if (isHideDuration) 0b000 else 0b010
        // Prefilled fields set their bits here because the watchers are attached later and do not
        // see these setText calls.
        if (data.steps > 0) {
            editTexts[0].setText(data.steps.toString())
            completeFlags = 0b001
        }
        // Full mode recomputes the mask from what was prefilled: both steps and duration give
        // 0b111, duration only 0b110, steps only 0b011, and neither leaves 0b010.
        if (!isHideDuration) {
            val detail = data as MockStepsData
            val calories = detail.calories
            val duration = detail.duration
            editTexts[1].setText(calories.toString())
            editTexts[1].isEnabled = false
            if (duration > 0) {
                editTexts[2].setText(duration.toString())
            }
            if (duration > 0 && data.steps > 0) {
                completeFlags = enabledFlags
            } else if (duration > 0) {
                completeFlags = 0b110
            } else if (data.steps > 0) {
                completeFlags = 0b011
            }
        }
        dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                mImmersionBar.keyboardEnable(true, 32)
                dialog.rootView?.let {
                    it.setVerticalPadding(it.paddingTop,0)
                }
                mImmersionBar.setOnKeyboardListener { keyboardEnable, keyboardHeight ->
                    if (keyboardEnable) {
                        // When the keyboard shows, after layout the dialog is moved up by however
                        // much its bottom would sit under the keyboard.
                        dialog.getDialogLayout()?.let {
                            it.post {
                                // Example: screen height 2000, keyboard 800 and dialog bottom 1300
                                // give 2000 - 800 - 1300 = -100, so the dialog moves up 100 px; a
                                // non-negative result leaves it in place.
                                val offset = DisplayUtils.getScreenHeightMetrics(
                                    it.context, true
                                ) - keyboardHeight - it.bottom
                                if (offset < 0) it.translationY = offset.toFloat()
                            }
                        }
                    } else {
                        // When the keyboard hides, the dialog goes back to its laid-out place.
                        dialog.getDialogLayout()?.translationY = 0F
                    }
                }
            }

            // Parses the fields with toInt, so it relies on confirm being enabled only when each
            // field holds a number.
            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                data.steps = editTexts[0].text.toString().toInt()
                // The i-th child of container_steps is this record's cell because buildDetailRows
                // adds exactly one cell per record to each column in the same order.
                val stepsTextView = requireView().findViewById<LinearLayout>(R.id.container_steps)[position] as TextView
                stepsTextView.text = "${data.steps} steps"
                if (!isHideDuration) {
                    val duration = editTexts[2].text.toString().toInt()
                    val calories = editTexts[1].text.toString().toInt()
                    val detail = data as MockStepsData
                    detail.duration = duration
                    detail.calories = calories
                    val durationTextView = requireView().findViewById<LinearLayout>(R.id.container_duration)[position] as TextView
                    durationTextView.text = formatDuration(duration)
                }
                notifyTask()
            }
        }
        )
        // Each watcher updates only its own bit, so the confirm state reflects all fields at once.
        for (i in 0..2) {
            editTexts[i].addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The value passed for bit i is 1 when the trimmed text is non-empty and
                    // parses to zero or more, and 0 when it is empty.
                    completeFlags = ExpandProtocol_582.changeBitValue(completeFlags,
                        i,
                        if (s != null && s
                                .trim().isNotEmpty() && (s.toString().toIntOrNull() ?: -1) >= 0
                        )
                            1
                        else
                            0
                    )
                    // Confirm needs an exact match with enabledFlags; in steps-only mode that is
                    // 0b001, and in full mode all three bits.
                    if (completeFlags == enabledFlags) dialog.enableButton() else dialog.disableButton()
                }
            })
        }
        // Confirm starts disabled and is re-checked only by the text watchers.
        dialog.disableButton()
        dialog.showWithTag()
    }

    /**
     * Lays out one row per record across the four columns. A non-null headerData means day mode:
     * the duration column is hidden and each record is edited for steps only. An empty list only
     * clears the columns.
     */
    private fun buildDetailRows(list: List<StepsData>, headerData: MockStepsData? = null, notifyTask: () -> Unit) {
        clearContainers()
        if (list.isNotEmpty()) {
            // isHideDuration doubles as the day-mode flag for the dialog, the Clear handler and
            // the duration column.
            var isHideDuration = headerData != null
            if(isHideDuration) {
                requireView().findViewById<LinearLayout>(R.id.container_duration).getParentGroup()?.visibility = View.GONE
            }else{
                requireView().findViewById<LinearLayout>(R.id.container_duration).getParentGroup()?.visibility = View.VISIBLE
            }
            val dateFormat = SimpleDateFormat("HH:mm:ss")
            // Every cell in every column gets the same 48 dp height so the separate vertical
            // columns line up as rows.
            val height = DisplayUtils.dpToPx(requireView().findViewById<LinearLayout>(R.id.container_time).context, 48f)
            // The loop index i is captured by the Edit and Clear handlers as the child index of
            // this record's cells.
            for (i in list.indices) {
                val data = list[i]
                val tvTime = getTextView()
                tvTime.text = dateFormat.format(Date(data.timestamp))
                requireView().findViewById<LinearLayout>(R.id.container_time).addView(tvTime, -1, height)
                val tvSteps = getTextView()
                tvSteps.text = "${data.steps} steps"
                requireView().findViewById<LinearLayout>(R.id.container_steps).addView(tvSteps, -1, height)
                // The operate cell holds Edit and Clear side by side; width 0 plus weight 1 splits
                // the row evenly, with an 8 dp gap after Edit.
                val container = LinearLayout(requireView().findViewById<LinearLayout>(R.id.container_time).context)
                container.orientation = LinearLayout.HORIZONTAL
                val btnEdit = getTextView()
                btnEdit.text = "Edit"
                container.addView(btnEdit, 0, -1)
                val editLP = btnEdit.layoutParams as LinearLayout.LayoutParams
                editLP.weight = 1f
                editLP.rightMargin = DisplayUtils.dpToPx(requireView().findViewById<LinearLayout>(R.id.container_time).context, 8f)
                btnEdit.setOnClickListener {
                    showStepsDialog(isHideDuration, i, data, notifyTask)
                }
                val btnClear = getTextView()
                btnClear.text = "Clear"
                container.addView(btnClear, 0, -1)
                val clearLP = btnClear.layoutParams as LinearLayout.LayoutParams
                clearLP.weight = 1f
                // Clear zeroes the record in place and resets its visible cells; notifyTask then
                // recomputes the day totals or refreshes the single row.
                btnClear.setOnClickListener {
                    tvSteps.text = "0 steps"
                    data.steps = 0
                    if (!isHideDuration) {
                        if (headerData != null) {
                            headerData.duration -= (data as MockStepsData).duration
                            headerData.steps = -data.steps
                        }
                        val durationTextView = requireView().findViewById<LinearLayout>(R.id.container_duration)[i] as TextView
                        durationTextView.text = "00:00:00"
                        val detail = data as MockStepsData
                        detail.calories = 0
                        detail.duration = 0
                    }
                    notifyTask()
                }
                // Appended in the same loop as the time and steps cells, so the operate cell
                // shares index i with them.
                requireView().findViewById<LinearLayout>(R.id.container_operate).addView(container, -1, height)
                // 添加duration
                if (!isHideDuration) {
                    val tvDuration = getTextView()
                    val detail = data as MockStepsData
                    tvDuration.text = formatDuration(detail.duration)
                    requireView().findViewById<LinearLayout>(R.id.container_duration).addView(tvDuration, -1, height)
                }
            }
        }
    }

    /**
     * Enter and exit use bottom_in and bottom_out for every transition, ignoring nextAnim.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return AnimationUtils.loadAnimation(appActivity, if (enter) R.anim.bottom_in else R.anim.bottom_out)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so the layout's root parameters are not applied from the
        // container.
        return inflater.inflate(R.layout.fragment_mock_steps_data,null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // arguments must be present; a missing device key gives an empty string.
        selectedDevice = arguments!!.getString("Key_SelectedDevice", "")
        // A missing today time gives 0, so day distances are measured from the epoch.
        todayDate.time = arguments!!.getLong("Key_TodayTime", 0L)

        // Without a device there is nothing to show, so the fragment removes itself.
        if (selectedDevice.isEmpty()) {
            appActivity.supportFragmentManager.beginTransaction().remove(this)
                .commitAllowingStateLoss()
        } else {

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
