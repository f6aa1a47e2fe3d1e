/*
 * Runs an edit screen for one weekly schedule entry of a bound device: a no-disturb span (option
 * 1000), a labelled alarm (1001) or a preset reminder (1002). The entry comes from the intent's
 * list at `position`, or a new entity is made when there is none. Day checkboxes, the label field
 * and the time picker dialog write into that shared `weekMode` object, and `updateDoneButton`
 * re-checks its completeness after each edit. On done, the entry is merged into the list and the
 * whole list is uploaded as one device command. `SaveCallback` reports the outcome and returns the
 * entry to the caller.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.lorrerel.qutts.ApiCall
import com.google.gson.Gson
import com.weigan.loopview.LoopView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppStyles
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.NoDisturbDuration
import com.jalvifen.zenvafen3.entity.TimerReminder
import com.jalvifen.zenvafen3.entity.WeekMode
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.formatTimeOfDay
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.utils.setHintStyle
import com.jalvifen.zenvafen3.utils.setImeDoneAction
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.listenWheelScrollState
import com.jalvifen.zenvafen3.utils.toJsonString
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.CalendarWheels
import java.util.Calendar

class SetWeekModeActivity : BaseActivity(), View.OnClickListener {

    /**
     * Picks the entity type and which fields apply: 1000 casts `weekMode` to `NoDisturbDuration`,
     * 1001 and 1002 cast it to `TimerReminder`. Read from saved state or the intent, defaulting to
     * 1000.
     */
    private var weekModeOption = 0
    /**
     * When true, the saved entry is switched on before upload, and the flag is handed back in the
     * result intent.
     */
    private var addMode = false

    // One bit per wheel column, indexed by the column's position in the picker
    var selectedTimeBits: Byte = 0
    private var checkBoxes: Array<CheckBox?>? = null
    /**
     * Index of the edited entry in `weekModes`; -1 means a new entry is created in
     * `setupCheckBoxes`.
     */
    private var position = 0
    /**
     * Full list from the caller; every save uploads all of it, not just the edited entry.
     */
    private var weekModes: ArrayList<WeekMode>? = null
    /**
     * The entry being edited, shared by the checkboxes, the picker and the save path; it stays
     * null only for an option outside 1000–1002 with no list entry.
     */
    private var weekMode: WeekMode? = null

    /**
     * Attached to the label and both time views, so typing a label or setting a picked time
     * re-runs the done-button check.
     */
    private val labelWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        @RequiresApi(16)
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            updateDoneButton()
        }
    }

    /**
     * Enables done only when the fields the current option uses are filled and at least one
     * weekday is checked. For example, option 1001 with label "Wake" and start time "AM 07:00" but
     * no day checked stays disabled.
     */
    private fun updateDoneButton() {
        val label = findViewById<EditText>(R.id.et_Label_).text.trim().toString()
        val fromTo = findViewById<TextView>(R.id.tv_from).text.toString()
        val toTo = findViewById<TextView>(R.id.tv_to).text.toString()
        val fromBlank = TextUtils.isEmpty(label)
        // Starts as "start time is empty"; each option branch then adds its own required fields.
        var isEmpty = TextUtils.isEmpty(fromTo)
        val blankLabel = TextUtils.isEmpty(toTo)
        val hasWeekDay = weekMode?.hasWeekDaySelected() ?: false

        when (weekModeOption) {
            1000 -> {
                isEmpty = isEmpty || fromBlank || blankLabel
            }
            1001 -> {
                isEmpty = isEmpty || fromBlank
            }
            1002 -> {
                // For preset reminders the label and end time are hidden, so completeness rests on
                // the entity's reminder array instead.
                val reminder = (weekMode as TimerReminder).reminder
                isEmpty = isEmpty || reminder == null
            }
        }

        val disabled = isEmpty || !hasWeekDay
        if (disabled) {
            val btn = findViewById<Button>(R.id.btn_done)
            btn.isEnabled = false
            btn.setBackgroundResource(R.drawable.button_background_disabled)
        } else {
            val btn = findViewById<Button>(R.id.btn_done)
            btn.isEnabled = true
            btn.createStateDrawableFromRes(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
        }
    }

    /**
     * Picks the cache key and command for the option, serializes the list with Gson and posts it
     * through the permission-checked device call, which shows loading. An unknown option reports
     * failure to the callback at once and sends nothing.
     */
    private fun uploadWeekModes(list: List<WeekMode>, callback: ZenvafenApi.ResultCallback<String>) {
        val cacheKey: String
        val data: Any
        val command: String

        when (weekModeOption) {
            1000 -> {
                cacheKey = ExpandProtocol_582.SetNoDisturb2.cloudDataKey
                data = list
                command = "0116"
            }
            1001, 1002 -> {
                cacheKey = ExpandProtocol_582.SetTimerReminderAndAlarmClock.cloudDataKey
                // Only `TimerReminder` items are sent for alarm and reminder options; any other
                // type in the list is dropped from the payload.
                data = list.filterIsInstance<TimerReminder>()
                command = "0118"
            }
            else -> {
                callback.onFailure(null, null)
                return
            }
        }

        // The serial number of the currently bound device tags the command, so the schedule goes
        // to whichever device is bound now.
        val payload = "Serialnumber" to AppConfig.getCurrentDeviceBind().Serialnumber
        val json = toJsonString(
            payload,
            "Command" to command,
            "Data" to emptyArray<Byte>(),
            "Cache_Desc" to cacheKey,
            "Cache_DataSre" to Gson().toJson(data)
        )
        accessDeviceWithUserPermissionCheckDefaults(
            showLoading = true,
            call = ZenvafenApi.sendDeviceCommandV2520.api.request(json),
            callback = callback
        )
    }

    /**
     * Must run before the later option switch in `loadViewAndDataAfterOnCreate`, because that
     * switch casts `weekMode` and needs it set. Each child of the checkbox row must be a
     * `CheckBox`, and the weeks label array needs at least as many entries as there are children.
     */
    private fun setupCheckBoxes() {
        val linear = findViewById<LinearLayoutCompat>(R.id.checkboxs)
        val count = linear.childCount
        val modes = weekModes
        // An existing entry is edited in place, so checkbox and picker changes mutate the object
        // that is also held in `weekModes`.
        if (position != -1 && modes != null && !modes.isEmpty()) {
            weekMode = modes[position]
        } else {
            when (weekModeOption) {
                1000 -> weekMode = NoDisturbDuration()
                1001 -> {
                    val timerReminder = TimerReminder()
                    // A new alarm gets a non-null reminder array. New preset reminders (1002) get
                    // none, so `updateDoneButton` keeps done disabled for them.
                    timerReminder.reminder = intArrayOf(-1, -1)
                    weekMode = timerReminder
                }
                1002 -> weekMode = TimerReminder()
            }
        }

        val labels = resources.getStringArray(R.array.weeks)
        checkBoxes = arrayOfNulls(count)
        val sidePadding = DisplayUtils.dpToPx(this, 8f)

        for (i in 0 until count) {
            val child = linear.getChildAt(i)
            val checkBox = child as CheckBox
            checkBox.setPaddingCompat(sidePadding, checkBox.paddingTop, sidePadding, checkBox.paddingBottom)
            checkBox.text = labels[i]
            // The checkbox's child index doubles as the weekday index passed to
            // `isWeekDaySelected` and `setWeekdaySelected`.
            checkBox.isChecked = weekMode?.isWeekDaySelected(i) ?: false
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                onWeekDayChecked(i, buttonView, isChecked)
            }
            checkBoxes!![i] = checkBox
        }
    }

    private fun onWeekDayChecked(dayIndex: Int, buttonView: CompoundButton, isChecked: Boolean) {
        weekMode?.setWeekdaySelected(dayIndex, if (isChecked) 1 else 0)
        updateDoneButton()
    }

    /**
     * Opens a wheel dialog seeded with the stored time, or with the current time when the view is
     * still empty. `fromZeroToOne` is 0 for start and 1 for end; only option 1000 uses it to
     * choose the start or end fields.
     */
    private fun showTimePicker(timeView: TextView, fromZeroToOne: Int) {
        val calendar = Calendar.getInstance()
        if (!TextUtils.isEmpty(timeView.text.toString())) {
            val hour: Int
            val minute: Int

            when (weekModeOption) {
                1000 -> {
                    hour = if (fromZeroToOne == 0) (weekMode as NoDisturbDuration).startH else (weekMode as NoDisturbDuration).endH
                    minute = if (fromZeroToOne == 0) (weekMode as NoDisturbDuration).startM else (weekMode as NoDisturbDuration).endM
                }
                1001, 1002 -> {
                    hour = (weekMode as TimerReminder).hour
                    minute = (weekMode as TimerReminder).min
                }
                else -> {
                    hour = 0
                    minute = 0
                }
            }
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
        }

        val columns = resources.getIntArray(R.array.week_mode_time_columns)
        val wheels = CalendarWheels.Builder<LoopView>(thisActivity)
            .setDate(calendar.time)
            .setShowDate(false)
            .setShowTime(true)
            .setAmPmLabels(true, getString(R.string.picker_label_am), getString(R.string.picker_label_pm))
            .setColumns(*columns)
            .setFormatter(PaddedTimeFormatter())
            .build()

        var dialog: ZenvafenStyleDialog? = null
        // Reset for each dialog so bits left from a previous picker do not block confirmation.
        selectedTimeBits = 0

        val wheelContainer = wheels.wheelContainer
        val selectedTextColor = ContextCompat.getColor(this, R.color.wheel_center_text)
        val unselectedTextColor = ContextCompat.getColor(this, R.color.wheel_outer_text)

        var userInteracted = false
        // `index` is the position in the column array and sets the bit; `columnIndex` is the value
        // that looks up the wheel view.
        columns.forEachIndexed { index, columnIndex ->
            val wheelView = (wheels.getColumnView(columnIndex) as LoopView).apply {
                setOuterTextColor(unselectedTextColor)
                setCenterTextColor(selectedTextColor)
                setTextSize(18f)
                setTag(R.id._customId_0_, index)
            }

            // The callback sets this column's bit when it reports false and clears it when it
            // reports true. After any bit has been set, the bits all returning to zero dismisses
            // the dialog.
            wheelView.listenWheelScrollState(columnIndex == 6) { isDown ->
                selectedTimeBits = ExpandProtocol_582.changeBitValue(selectedTimeBits, index, if (!isDown) 1 else 0)
                if (selectedTimeBits != 0.toByte()) {
                    userInteracted = true
                } else if (userInteracted) {
                    dialog?.enableButton()
                }
            }
        }

        wheelContainer.layoutParams = LinearLayout.LayoutParams(-2, DisplayUtils.dpToPx(thisActivity, 240f))

        // Option 1000 titles by start or end, 1001 by the typed label (falling back to a resource
        // string when it is blank), and 1002 by the reminder's own name.
        val title = when (weekModeOption) {
            1000 -> getString(if (fromZeroToOne == 0) R.string.text_start_time else R.string.text_end_time)
            1001 -> {
                val text = findViewById<EditText>(R.id.et_Label_).text.trim().toString()
                if (text.isEmpty()) getString(R.string.week_mode_default_label) else text
            }
            1002 -> (weekMode as TimerReminder).getReminderName(thisActivity)
            else -> ""
        }

        dialog = ZenvafenStyleDialog.createDialogWithText(this, title, "")

        dialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_confirm)
        dialog.setContentView(wheelContainer)
        dialog.hideMessageAndInput()
        dialog.getTitleView().setTextSize(24f)
        dialog.setCloseVisible()

        dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                // The time is taken only while no wheel bit is set; otherwise confirming leaves
                // the entry and the view unchanged.
                if (selectedTimeBits == 0.toByte()) {
                    val selectedCalendar = wheels.calendar
                    val selectedHour = selectedCalendar.get(Calendar.HOUR_OF_DAY)
                    val selectedMinute = selectedCalendar.get(Calendar.MINUTE)

                    when (weekModeOption) {
                        1000 -> {
                            val schedule = weekMode as NoDisturbDuration
                            if (fromZeroToOne == 0) {
                                schedule.startM = selectedMinute
                                schedule.startH = selectedHour
                            } else {
                                schedule.endM = selectedMinute
                                schedule.endH = selectedHour
                            }
                        }
                        1001, 1002 -> {
                            val reminder = weekMode as TimerReminder
                            reminder.hour = selectedHour
                            reminder.min = selectedMinute
                        }
                    }
                    // Setting the text fires `labelWatcher`, which re-evaluates the done button.
                    timeView.text = formatTimeOfDay(this@SetWeekModeActivity, selectedHour, selectedMinute)
                }
            }
        })

        dialog.showWithTag()
    }

    override fun setupToolbar() {
        super.setupToolbar()
        when (weekModeOption) {
            1000 -> titleView?.setText(R.string.week_mode_title_start_time)
            1001 -> titleView?.setText(R.string.week_mode_title_label)
            1002 -> titleView?.setText(R.string.week_mode_title_reminder)
        }
    }

    /**
     * Reads the option first because `setupToolbar` and every later branch depend on it. The list
     * and position always come from the intent, since only the option is written to saved state.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        weekModeOption = if (savedInstanceState != null) {
            savedInstanceState.getInt("Key_WeekMode_Option__hpegof1548wn46416fagqt", 1000)
        } else {
            intent.getIntExtra("Key_WeekMode_Option__hpegof1548wn46416fagqt", 1000)
        }

        setContentView(R.layout.activity_set_week_mode)
        setupToolbar()
        immersionBar?.navigationBarDarkIcon(false)

        position = intent.getIntExtra("position", -1)
        weekModes = intent.getParcelableArrayListExtra("data")
        addMode = intent.getBooleanExtra("isAdd", false)

        findViewById<EditText>(R.id.et_Label_).setHintStyle(14, 16.22f, AppStyles.Hint.disabledColor, AppStyles.Hint.hintColor)

        // Alarms hide the end time; preset reminders also hide the label group and push the start
        // time down 24dp.
        when (weekModeOption) {
            1000 -> findViewById<TextView>(R.id.tv_reminder).visibility = View.GONE
            1001 -> {
                findViewById<TextView>(R.id.tv_reminder).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_to).visibility = View.GONE
                findViewById<TextView>(R.id.tv_from).hint = String.format(getString(R.string.format_morning_time), 0, 0)
            }
            1002 -> {
                findViewById<TextView>(R.id.tv_reminder).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_to).visibility = View.GONE
                findViewById<EditText>(R.id.et_Label_).getParentGroup()?.visibility = View.GONE
                val layoutParams = findViewById<TextView>(R.id.tv_from).layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = DisplayUtils.dpToPx(this, 24f)
                findViewById<TextView>(R.id.tv_from).hint = String.format(getString(R.string.format_morning_time), 0, 0)
            }
        }

        // Listeners are attached before the fields are filled below, so restored text fires
        // `labelWatcher` and sets the initial done state.
        setupCheckBoxes()
        findViewById<EditText>(R.id.et_Label_).addTextChangedListener(labelWatcher)
        findViewById<EditText>(R.id.et_Label_).setImeDoneAction()
        findViewById<TextView>(R.id.tv_from).addTextChangedListener(labelWatcher)
        findViewById<TextView>(R.id.tv_to).addTextChangedListener(labelWatcher)
        findViewById<TextView>(R.id.tv_from).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_to).setOnClickListener(this)
        findViewById<Button>(R.id.btn_done).applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) {
            setFakeBold(true)
        }
        findViewById<Button>(R.id.btn_done).setOnClickListener(this)

        when (weekModeOption) {
            1000 -> {
                val schedule = weekMode as NoDisturbDuration
                findViewById<EditText>(R.id.et_Label_).setText(schedule.label)
                // Times are shown only for an entry with a non-blank label, so a new or unlabelled
                // entry keeps empty fields and done stays disabled.
                if (!schedule.label.isNullOrBlank()) {
                    findViewById<TextView>(R.id.tv_from).text = formatTimeOfDay(this, schedule.startH, schedule.startM)
                    findViewById<TextView>(R.id.tv_to).text = formatTimeOfDay(this, schedule.endH, schedule.endM)
                }
            }
            1001 -> {
                val reminder = weekMode as TimerReminder
                // Label and time are restored only for an entry flagged as an alarm clock; other
                // reminders start with empty fields.
                if (reminder.isAlarmClock) {
                    findViewById<EditText>(R.id.et_Label_).setText(reminder.label)
                    if (!reminder.label.isNullOrBlank()) {
                        findViewById<TextView>(R.id.tv_from).text = formatTimeOfDay(this, reminder.hour, reminder.min)
                    }
                }

                val reminderName = findViewById<TextView>(R.id.tv_reminder)
                val parent = reminderName.getParentGroup()
                if (parent != null) {
                    val currentIndex = parent.indexOfChild(findViewById(R.id.tv_reminder))
                    // The target index is read before removal, so adjacent views swap. For
                    // example, reminder at 0 and label group at 1 ends with the group at 0 and the
                    // reminder at 1.
                    val targetIndex = parent.indexOfChild(findViewById<EditText>(R.id.et_Label_).getParentGroup())
                    parent.removeViewAt(currentIndex)
                    parent.addView(reminderName, targetIndex)
                }
            }
            1002 -> {
                val reminder = weekMode as TimerReminder
                findViewById<TextView>(R.id.tv_reminder).apply {
                    text = reminder.getReminderName(context)
                    textSize = 20.28f

                    val iconSize = DisplayUtils.dpToPx(context, 76f)
                    // Decodes the reminder icon scaled to 76dp tall, keeping its aspect ratio. The
                    // bounds use the bitmap's own width, and the `!!` throws if decoding returns
                    // null.
                    val iconBitmap = BitmapUtils.decodeResourceKeepAspect(
                        context.resources,
                        reminder.getReminderIconRes(context),
                        0,
                        iconSize,
                        Bitmap.Config.ARGB_8888
                    )!!
                    val drawable = BitmapDrawable(context.resources, iconBitmap)
                    drawable.setBounds(0, 0, iconBitmap.width, iconSize)
                    setCompoundDrawables(null, drawable, null, null)
                    compoundDrawablePadding = DisplayUtils.dpToPx(context, 9f)
                    setVerticalPadding(DisplayUtils.dpToPx(context, 8f), 0)
                }

                val fromView = findViewById<TextView>(R.id.tv_from)
                val fromLayoutParams = fromView.layoutParams as ViewGroup.MarginLayoutParams
                fromLayoutParams.topMargin = DisplayUtils.dpToPx(thisActivity, 33f)

                val reminderValues = reminder.reminder
                if (reminderValues != null && reminderValues.isNotEmpty()) {
                    // An all-zero time, mode and index shows a hint instead of text, so the start
                    // view stays empty.
                    if (reminder.hour == 0 && reminder.min == 0 && reminder.mode == 0 && reminder.index.toInt() == 0) {
                        findViewById<TextView>(R.id.tv_from).hint = "AM 00:00"
                    } else {
                        findViewById<TextView>(R.id.tv_from).text =
                            formatTimeOfDay(this, reminder.hour, reminder.min)
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_from -> showTimePicker(v as TextView, 0)
            R.id.tv_to -> showTimePicker(v as TextView, 1)
            R.id.btn_done -> {
                // A true result means a save is already in progress for this button, so repeated
                // taps inside the lock window are ignored.
                if (v.tryLock(400)) return

                if (weekModeOption == 1000) {
                    // No-disturb spans must end strictly after they start on the same day. 08:30
                    // to 08:31 passes, while 08:30 to 08:30 and 22:00 to 07:00 are both rejected.
                    val schedule = weekMode as? NoDisturbDuration
                    val isValid = schedule != null && (schedule.endH > schedule.startH ||
                        (schedule.endH == schedule.startH && schedule.endM > schedule.startM))

                    if (!isValid) {
                        showSimpleDialogTipsDefaults(R.string.dialog_title_failed, R.string.week_mode_invalid_time, R.string.dialog_button_ok)
                        // The lock is released here because no request is made; otherwise
                        // `SaveCallback` releases it.
                        v.clearRequestLock()
                        return
                    }
                }

                if (weekModes == null) {
                    weekModes = ArrayList()
                }

                val modes = weekModes!!
                // A new entry is inserted at the front; an existing one is found by `indexOf` and
                // left in place, since it was already edited in place.
                if (modes.indexOf(weekMode) == -1) {
                    if (modes.isEmpty()) {
                        modes.add(weekMode!!)
                    } else {
                        modes.add(0, weekMode!!)
                    }
                }

                // The label is copied onto the entity only now, so typing alone never changes the
                // list until done is pressed.
                val label = findViewById<EditText>(R.id.et_Label_).text.trim().toString()
                when (weekModeOption) {
                    1000 -> (weekMode as NoDisturbDuration).label = label
                    1001 -> (weekMode as TimerReminder).label = label
                }

                if (addMode) {
                    weekMode!!.setSwitch(1)
                }

                // Uploads the whole list, including the entry just merged in.
                uploadWeekModes(weekModes!!, SaveCallback(v, this))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("Key_WeekMode_Option__hpegof1548wn46416fagqt", weekModeOption)
    }

    /**
     * Holds the button so its request lock can be released on both success and failure, and holds
     * the activity so it can show dialogs and return the result.
     */
    class SaveCallback(
        private val view: View,
        private val activity: SetWeekModeActivity
    ) : ZenvafenApi.ResultCallback<String>() {

        override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean =
            super.isValidResponse(response) && response!!.data == "命令提交成功"

        override fun handleFailure(call: ApiCall?, e: Throwable?) {
            view.clearRequestLock()
            // Dialog and loading work is moved to the main executor because failures may arrive
            // off the UI thread. Device-access failures skip the tip dialog.
            Schedulers.mainExecutor.execute {
                if (e !is AccessDeviceFailException) {
                    activity.showSimpleDialogTipsDefaults(R.string.dialog_title_failed, R.string.dialog_message_operation_failed)
                }
                activity.dismissLoading()
            }
        }

        override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
            view.clearRequestLock()
            activity.dismissLoading()
            // A response that arrives but fails validation is passed to `onFailure` with no
            // exception.
            if (!isValidResponse(response)) {
                onFailure(call, null)
            } else {
                activity.showSimpleDialogTipsDefaults(-1, R.string.dialog_message_saved, listener = SaveSuccessDialogListener(activity))
            }
        }

        private class SaveSuccessDialogListener(
            private val activity: SetWeekModeActivity
        ) : ZenvafenStyleDialog.DialogCallback() {

            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                // Closing the success dialog behaves like confirming it, so the result is returned
                // either way.
                onRightClick(dialog)
            }

            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                val resultIntent = Intent().apply {
                    // Reports the entry's final index in the list, which for a newly added entry
                    // is 0, together with the entry and the add flag; -1 is `RESULT_OK`.
                    putExtra("position", activity.weekModes!!.indexOf(activity.weekMode!!))
                    putExtra("weekMode", activity.weekMode)
                    putExtra("isAdd", activity.addMode)
                }
                activity.setResult(-1, resultIntent)
                activity.finish()
            }
        }
    }

    private class PaddedTimeFormatter : CalendarWheels.ValueFormatter() {
        /**
         * Zero-pads only columns 3 and 4, so 5 shows as "05" there and as "5" in any other column.
         */
        override fun format2(value: Int, column: Int): String =
            if (column == 3 || column == 4) String.format("%02d", value) else value.toString()
    }
}
