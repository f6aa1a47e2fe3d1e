/*
 * Edits or creates one text reminder inside a list of WeekMode entries passed in by the caller,
 * then sends the whole list to the bound device and returns the result. The label, content, date
 * and repeat fields each refresh the done button through text watchers, so it is enabled only when
 * all four hold text. A wheel dialog writes the chosen time into both `calendar` and `reminder`,
 * and a list dialog writes the repeat code into `reminder`. On done, the reminder is put into
 * `reminders` if absent, its label and remark are copied from the edit boxes, and every
 * TimerReminder in the list is serialized and submitted. Only a response carrying the expected
 * success text returns position, reminder and isAdd to the caller before finishing.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lorrerel.qutts.ApiCall
import com.google.gson.Gson
import com.weigan.loopview.LoopView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.TimerReminder
import com.jalvifen.zenvafen3.entity.WeekMode
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.addCharacterCounter
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.hideScrollBarIfNotScrollable
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.listenWheelScrollState
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setTextSizePx
import com.jalvifen.zenvafen3.utils.toJsonString
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.CalendarWheels
import com.jalvifen.zenvafen3.widgets.DateWheelAdapter
import com.jalvifen.zenvafen3.widgets.MyLoopView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Shared state among the click handlers: `reminder` is the single object every dialog mutates, and
 * `reminders` is the list that gets submitted and searched for the result position.
 */
class SetTextReminderActivity : BaseActivity() {

    /**
     * List from the "data" extra; may stay null until the done button creates an empty one.
     */
    private var reminders: ArrayList<WeekMode>? = null
    /**
     * Non-null after setup, because a fresh TimerReminder is created whenever no editable text
     * reminder is found at `position`.
     */
    private var reminder: TimerReminder? = null
    /**
     * -1 means no item was selected for editing.
     */
    private var position: Int = -1
    /**
     * Read from the intent and passed back unchanged in the result.
     */
    private var isAdd: Boolean = false
    /**
     * Replaced by a new instance each time the date dialog opens and by the wheel's calendar on
     * confirm, so it is never a long-lived reference.
     */
    private var calendar: Calendar = Calendar.getInstance()//当前日期，默认为滚轮的当前时间
    /**
     * One bit per wheel column index, reset to 0 every time the date dialog opens and updated by
     * the wheel selection listeners.
     */
    var enabledBits: Byte = 0

    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.setText(R.string.text_reminder_label_local)
        getImmersionBar()?.navigationBarDarkIcon(false)
    }

    /**
     * `setContentView` must run before any `findViewById` below, and `setupToolbar` is called
     * after it so the toolbar views exist.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_set_text_reminder)
        setupToolbar()


        // ===== 标题 EditText：最多 14 个汉字，并显示字数统计 =====
        val etLabel = findViewById<EditText>(R.id.et_label)
        val defaultColor = AppContextHolder.ColorValues.disabledColor
        val exceedColor = AppContextHolder.ColorValues.hintColor
        val contentWordsParams =
            findViewById<TextView>(R.id.tv_content_words).layoutParams as ViewGroup.MarginLayoutParams
        // The counter limit is 14, and its right margin is the one already set on
        // tv_content_words.
        etLabel.addCharacterCounter(
            14,
            16.22f,
            defaultColor,
            exceedColor,
            contentWordsParams.rightMargin
        )

        // Edit mode needs a non-negative position and a non-empty list.
        position = intent.getIntExtra("position", -1)
        reminders = intent.getParcelableArrayListExtra("data")
        isAdd = intent.getBooleanExtra("isAdd", false)
        if (position >= 0 && reminders != null && reminders!!.isNotEmpty()) {
            //修改
            val reminderItem = reminders!![position]
            // An item that is not a TimerReminder or not a text reminder leaves `reminder` null,
            // so the screen falls through to creating a new one.
            if (reminderItem is TimerReminder && reminderItem.isTextReminder()) {
                reminder = reminderItem
            }
        }
        //布局完成后将提醒内容 EditText 的高度固定为其测量高度
        val et_content = findViewById<EditText>(R.id.et_content)
        // The listener below removes itself after the first layout pass with a real size, so it
        // fixes the height only once.
        val observer = et_content.viewTreeObserver
        val listener = EditTextHeightSyncListener(et_content)
        observer.addOnGlobalLayoutListener(listener)
        //

        // 提醒内容字数统计，并刷新完成按钮状态
        et_content.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Counts trimmed characters against 500, e.g. "  ab " shows "2/500"; an empty or blank
            // text clears the counter.
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()?.trim() ?: ""
                val realLength = text.length
                val tv_content_words = findViewById<TextView>(R.id.tv_content_words)
                if (realLength == 0) {
                    tv_content_words!!.text = ""  // 空时不显示
                } else {
                    tv_content_words!!.text = "${realLength}/${500}"
                }
                // This watcher is registered before the restore block below, so restoring `remark`
                // into et_content already runs this method and refreshes the button.
                updateDoneButton()
            }
        })


        // Restoring from an existing reminder: Calendar months are zero-based, so a stored month
        // of 3 becomes Calendar.MONTH 2.
        if (reminder != null) {
            calendar.set(Calendar.YEAR, reminder!!.year)
            calendar.set(Calendar.MONTH, reminder!!.month - 1)
            calendar.set(Calendar.DAY_OF_MONTH, reminder!!.day)
            calendar.set(Calendar.HOUR_OF_DAY, reminder!!.hour)
            calendar.set(Calendar.MINUTE, reminder!!.min)
            // Its watcher is added only later, so this text change does not itself trigger a
            // button refresh.
            updateDateText(calendar)// 更新 tv_date 文本
            findViewById<TextView>(R.id.tv_repeat)
                .setText(reminder!!.getRepeatMode(getThisActivity()))
            // 设置 et_label 和 et_content 的内容（恢复 label 和 remark）
            findViewById<EditText>(R.id.et_label).setText(reminder!!.label)
            findViewById<EditText>(R.id.et_content).setText(reminder!!.remark)
        } else {
            // 新建提醒，使用默认值
            reminder = TimerReminder()
            reminder!!.setSwitch(1) // 默认开启
            reminder!!.reminder = intArrayOf(
                -2,
                -2
            ) // 默认提醒值
            reminder!!.year = calendar.get(Calendar.YEAR)
            reminder!!.month = calendar.get(Calendar.MONTH) + 1
            reminder!!.day = calendar.get(Calendar.DAY_OF_MONTH)
            reminder!!.hour = calendar.get(Calendar.HOUR_OF_DAY)
            reminder!!.min = calendar.get(Calendar.MINUTE)
        }

        // One watcher is shared by label, date and repeat, so any change to them re-evaluates the
        // done button.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                updateDoneButton()
            }
        }
        findViewById<EditText>(R.id.et_label).addTextChangedListener(textWatcher)
        val tv_date = findViewById<TextView>(R.id.tv_date)
        tv_date.addTextChangedListener(textWatcher)
        findViewById<TextView>(R.id.tv_repeat).addTextChangedListener(textWatcher)

        // Date picker. A tryLock result of true ends the click at once; otherwise the lock is
        // cleared after the dialog is shown.
        tv_date.setOnClickListener { v ->
            if (v.tryLock()) return@setOnClickListener
            // Starts from now, then overwrites the fields with the reminder's stored date so the
            // wheels open on the saved time.
            val c = Calendar.getInstance()
            calendar = c
            if (reminder != null) {
                c.set(Calendar.YEAR, reminder!!.year)
                c.set(Calendar.MONTH, reminder!!.month - 1)
                c.set(Calendar.DATE, reminder!!.day)
                c.set(Calendar.HOUR_OF_DAY, reminder!!.hour)
                c.set(Calendar.MINUTE, reminder!!.min)
            }
            // 滚轮列类型
            val columns = intArrayOf(7, 3, 4, 6)
            val activity = getThisActivity()

            val builder = CalendarWheels.Builder<MyLoopView>(activity)
                .setDate(c.time)
                .setShowDate(false)
                .setShowTime(true)
                .setAmPmLabels(true, getString(R.string.calendar_am), getString(R.string.calendar_pm))
                .setColumns(*columns)
                .setFormatter(object : CalendarWheels.ValueFormatter() {
                    // Column types 3 and 4 are zero-padded, so 5 shows as "05"; every other type
                    // prints the plain number.
                    override fun format2(value: Int, type: Int): String {
                        if (type == 3 || type == 4) //小时,分钟
                            return String.format("%02d", value)
                        return value.toString()
                    }
                })

            val languageCode = getThisActivity()!!.getLanguageCompat().lowercase(Locale.getDefault())
            // Chinese locales get a month/day pattern with 月 and 日; all others get a weekday,
            // short month and day pattern.
            val datePattern = if (languageCode == "zh") {
                "MM月d日E"
            } else {
                "E MMM d"
            }
            val adapter = DateWheelAdapter(
                this,
                builder,
                datePattern
            )
            builder.setColumnFactory(adapter)
            val wheels = builder.build()
            // Gives the day column twice the weight of a default column so the longer date text
            // fits.
            val weight = 2f
            (wheels.getColumnView(Calendar.DAY_OF_WEEK)
                .layoutParams as LinearLayout.LayoutParams).weight = weight

            val contentView = wheels.wheelContainer
            val centerTextColor = ContextCompat.getColor(this, R.color.primary)
            val outerTextColor = ContextCompat.getColor(this, R.color.dialog_content_tip_color)
            enabledBits = 0
            // First pass styles every column and tags each one with its index under the key
            // R.id.et_label.
            for ((i, colType) in columns.withIndex()) {
                val loopView = wheels.getColumnView(colType) as LoopView
                loopView.setOuterTextColor(outerTextColor)
                loopView.setCenterTextColor(centerTextColor)
                loopView.setTag(R.id.et_label, i)
            }
            var dialog2: ZenvafenStyleDialog? = null
            var hasReminder = false
            for ((i, colType) in columns.withIndex()) {
                val loopView = wheels.getColumnView(colType) as LoopView
                val index = i
                // The listener clears bit `index` when the column reports selected and sets it
                // otherwise. `hasReminder` turns true once any bit is set, and OK is enabled only
                // when all bits fall back to 0 after that. `dialog2` is read lazily because the
                // dialog is created after these listeners.
                loopView.listenWheelScrollState(colType == 6) { isSelected ->
                    enabledBits =
                        ExpandProtocol_582.changeBitValue(enabledBits, index, if (isSelected) 0 else 1)
                    if (enabledBits.toInt() != 0) {
                        hasReminder = true
                    } else if (hasReminder) {
                        dialog2?.enableButton()
                    }
                }
            }

            // Fixes the wheel area at 240dp high, full width.
            val h = DisplayUtils.dp2px(getThisActivity(), 240f)
            contentView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h)
            val et_label = findViewById<EditText>(R.id.et_label)
            // Uses the trimmed label as the dialog title, falling back to the default calendar
            // title when it is blank.
            var title = et_label.text.toString().trim()
            if (title.isEmpty()) {
                title = getString(R.string.calendar_dialog_title)
            }


            val dialog =
                ZenvafenStyleDialog.Helper.createDialogWithText(this, title, "")
            dialog2 = dialog
            dialog.setButtonTexts(R.string.app_cancel, 0, R.string.app_ok)
            dialog.setContentView(contentView)
            dialog.hideMessageAndInput()
            // The adapter width is taken from the dialog only after the content view is installed.
            adapter.setWheelWidth(dialog.getContentWidth())

            //标题最多显示2行
            val nameTextView = dialog.getTitleView()
            nameTextView.maxLines = 2
            nameTextView.ellipsize = TextUtils.TruncateAt.END

            // OK starts disabled and is enabled only by the wheel listeners above.
            dialog.disableButton()
            dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    // Confirm: copies the wheel time into both the activity calendar and the
                    // reminder, with month +1. updateDateText then sets tv_date, whose watcher
                    // refreshes the done button.
                    val c = wheels.calendar

                    val hour = c[Calendar.HOUR_OF_DAY]
                    val minute = c[Calendar.MINUTE]
                    this@SetTextReminderActivity.calendar = c
                    val day = c[Calendar.DAY_OF_MONTH]
                    val monthInt = c.get(Calendar.MONTH)
                    val yearInt = c[Calendar.YEAR]
                    val reminder = this@SetTextReminderActivity.reminder
                    if (reminder != null) {
                        reminder.year = yearInt
                        reminder.month = monthInt + 1
                        reminder.hour = hour
                        reminder.min = minute
                        reminder.day = day
                    }
                    this@SetTextReminderActivity.updateDateText(c)
                }
            })
            dialog.showWithTag()
            v.clearRequestLock()
        }

        // 重复模式选择对话框（ListView），再次点击已选中的项可取消选中，取消后 tv_repeat 置空
        val tv_repeat = findViewById<TextView>(R.id.tv_repeat)
        // Each row is {repeat code, label string}; code 0 is used below to mean no repeat and has
        // no row.
        val repeatModes = arrayOf(
            intArrayOf(-1, R.string.timer_repeat_mode_on),
            intArrayOf(1, R.string.timer_repeat_mode_workday),
            intArrayOf(2, R.string.timer_repeat_mode_weekend),
            intArrayOf(3, R.string.timer_repeat_mode_weekly),
            intArrayOf(4, R.string.timer_repeat_mode_once)
        )
        // Repeat picker; a true result from releaseLock(1000) ignores the click.
        tv_repeat.setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener

            // 默认选中当前提醒的重复模式，找不到时选中第一项
            var defaultSelectedIdx = -1
            // A repeat of 0, or any code missing from the table, gives -1 here and so preselects
            // the first row.
            val selectedMode = reminder?.repeat ?: 0
            defaultSelectedIdx = repeatModes.indexOfFirst { it[0] == selectedMode }

            var selectedIdx = if (defaultSelectedIdx != -1) defaultSelectedIdx else 0

            val dialog = ZenvafenStyleDialog.createDialog(
                context = this,
                msgId = R.string.timers_window_title,
                rightButtonTextId = -1
            )
            dialog.setButtonTexts(R.string.app_cancel, 0, R.string.app_ok)

            if (selectedIdx == -1) {
                dialog.disableButton()
            }
            dialog.resetPopLineMargin()
            // Transparent selector and cache hint, so only the activated text color marks the
            // chosen row.
            val listView = ListView(getThisActivity()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                cacheColorHint = Color.TRANSPARENT
                selector = ColorDrawable(Color.TRANSPARENT)
                divider = ColorDrawable(AppContextHolder.ColorValues.statusBarColor)
                dividerHeight = AppContextHolder.ToolbarDimens.shadowOffset
            }

            // 添加底部 footer
            listView.addFooterView(View(listView.context))
            listView.setFooterDividersEnabled(true)

            listView.hideScrollBarIfNotScrollable()

            // 创建列表
            val textColor = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_activated),
                    intArrayOf(-android.R.attr.state_activated)
                ),
                intArrayOf(
                    ContextCompat.getColor(getThisActivity(), R.color.primary),
                    ContextCompat.getColor(getThisActivity(), R.color.txt_white)
                )
            )
            val adapter = object : BaseAdapter() {
                override fun getCount(): Int = repeatModes.size
                override fun getItem(position: Int): Any = repeatModes[position]
                override fun getItemId(position: Int): Long = position.toLong()

                // Reuses convertView when given. The activated flag is recomputed from
                // `selectedIdx` on every bind so recycled views never keep a stale highlight.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val view = convertView ?: run {
                        TextView(getThisActivity()).apply {
                            layoutParams = AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            setTextColor(textColor)
                            gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            setTextSizePx(AppContextHolder.ToolbarDimens.radiusLarge.toFloat())

                            // Padding is 7dp top and bottom and 28dp at the end, e.g. dp14 = 42px
                            // at 3x density gives 21px vertical and 84px end.
                            val dp14 = DisplayUtils.dp2px(getThisActivity(), 14f)
                            val py = dp14 / 2
                            setPaddingCompat(0, py, dp14 * 2, py)

                            setTypefaceFromPath()
                        }
                    }
                    val textView = view as TextView
                    textView.isActivated = selectedIdx == position

                    textView.text = getThisActivity().getString(repeatModes[position][1])
                    return view
                }
            }
            listView.adapter = adapter

            // Tapping the selected row deselects it, disables OK and clears tv_repeat at once,
            // which also disables the done button through its watcher. Tapping any other row
            // selects it and enables OK.
            listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                if (selectedIdx == position) {
                    // 取消选中
                    selectedIdx = -1
                    dialog.disableButton()
                    findViewById<TextView>(R.id.tv_repeat).text = ""
                } else {
                    // 选中新项
                    selectedIdx = position
                    dialog.enableButton()
                }
                // 更新适配器以刷新状态（基于 ListView 的 adapter 进行更新）
                val headerAdapter = (parent as ListView).adapter as HeaderViewListAdapter
                // The wrapped BaseAdapter is the one that must be notified so getView re-applies
                // the activated state.
                val baseAdapter = headerAdapter.wrappedAdapter as BaseAdapter
                baseAdapter.notifyDataSetChanged()
            }

            dialog.setContentView(listView)
            dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                // On OK the chosen label is shown and its code is stored; with no row selected the
                // repeat is stored as 0 and tv_repeat is already empty.
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    dialog?.dismissAllowingStateLoss()
                    if (selectedIdx != -1) {
                        // 显示所选重复模式
                        tv_repeat.text = getThisActivity().getString(repeatModes[selectedIdx][1])
                        reminder?.repeat = repeatModes[selectedIdx][0]
                    } else {
                        //未选择时 repeat 置为 0
                        reminder?.repeat = 0
                    }
                }
            })
            dialog.showWithTag()
        }

        // 完成按钮：保存标签和内容，并提交提醒列表
        val btn_done = findViewById<Button>(R.id.btn_done)
        // Done: a releaseLock(400) result of true drops the click. Every submit path clears the
        // lock again in its callbacks.
        btn_done.setOnClickListener { v ->
            if (v.releaseLock(400)) return@setOnClickListener
            if (reminders == null) {
                reminders = ArrayList()
            }
            // An absent reminder is found by indexOf, which uses equals, and is inserted at the
            // front; on an empty list add and add(0) give the same result. An edited reminder is
            // already present and stays in place.
            if (reminders!!.indexOf(reminder as WeekMode) == -1) {
                if (reminders!!.isEmpty()) {
                    reminders!!.add(reminder!!)
                } else {
                    reminders!!.add(0, reminder!!)
                }
            }
            // Label and remark are copied only now, so the dialogs never touch them and the
            // submitted data holds the trimmed box contents.
            reminder?.label = findViewById<EditText>(R.id.et_label).text.toString().trim()
            reminder?.remark = findViewById<EditText>(R.id.et_content).text.toString().trim()
            submitReminders(reminders!!, object : ZenvafenApi.ResultCallback<String>() {
                // May arrive off the main thread, so UI work is posted to the main executor. The
                // request-failed dialog is skipped only for AccessDeviceFailException.
                override fun handleFailure(call: ApiCall?, e: Throwable?) {
                    v.clearRequestLock()
                    // 确保UI操作在主线程执行
                    ThreadPools.mainExecutor.execute {
                        if (e !is AccessDeviceFailException) {
                            showSimpleDialogTips(
                                R.string.ttalk_request_fail,
                                R.string.ttalk_request_failed_tips
                            )
                        }
                        dismissLoading()
                    }
                }

                // Besides the base check, the response data must equal exactly this literal text,
                // or the call is treated as failed.
                override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                    return super.isValidResponse(response) && response!!.data == "命令提交成功"
                }

                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                    v.clearRequestLock()
                    dismissLoading()

                    // An invalid response goes to handleFailure with a null error, which is not
                    // AccessDeviceFailException, so the failure tips are always shown.
                    if (!isValidResponse(response)) {
                        handleFailure(call, null)
                        return
                    } else {
                        showSimpleDialogTips(
                            -1,
                            R.string.ttalk_request_success_tips,
                            callback = object : ZenvafenStyleDialog.DialogCallback() {
                                // Closing the success dialog returns the same result as pressing
                                // its button.
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    //关闭时同样返回结果
                                    onRightClick(dialog)
                                }

                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                    super.onRightClick(dialog)
                                    // 返回数据给上个页面
                                    val resultIntent = Intent()
                                    // 比较 WeekMode 对象，使用 equals 方法
                                    val _position = reminders!!.indexOf(reminder!!)
                                    resultIntent.putExtra("position", _position)
                                    // 将 WeekMode 对象转换为 Parcelable
                                    resultIntent.putExtra("weekMode", reminder as Parcelable)
                                    resultIntent.putExtra("isAdd", isAdd)
                                    setResult(RESULT_OK, resultIntent)
                                    finish()
                                }
                            }
                        )
                    }
                }
            })
        }
    }

    // 布局完成后固定 EditText 高度的监听器类
    class EditTextHeightSyncListener(private val editText: View) :
        ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Waits until the view has a positive measured size, then removes itself so it runs once
         * and writes that measured height into its ConstraintLayout params. The SDK check is
         * needed because removeOnGlobalLayoutListener exists only from Jelly Bean.
         */
        override fun onGlobalLayout() {
            // 确保 editText 已经完成布局并具有有效尺寸
            if (editText.measuredWidth > 0 && editText.measuredHeight > 0) {
                // 移除监听器，防止多次触发
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    editText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    @Suppress("DEPRECATION")
                    editText.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }

                // 获取 editText 的 LayoutParams (ConstraintLayout.LayoutParams)
                val layoutParams = editText.layoutParams as ConstraintLayout.LayoutParams

                // 获取 editText 的测量高度
                val labelHeight = editText.measuredHeight

                // 将高度固定为测量高度
                layoutParams.height = labelHeight
            }
        }
    }

    /**
     * Formats the date with the app's language and locale, e.g. in English March 5 at 14:07 gives
     * "Mar 5, <weekday>, PM 2:07 " with a trailing space that updateDoneButton trims. Dotted "A.
     * M." and "P. M." markers some locales produce become "AM" and "PM". Setting tv_date fires its
     * watcher, so callers need not refresh the button themselves.
     */
    private fun updateDateText(calendar: Calendar) {
        val activity = getThisActivity()!!
        val language = activity.getLanguageCompat().lowercase(Locale.getDefault())

        // 中文日期格式：MM月d日，E，a h:mm
        val format =
            if (language == "zh") "MM月d日，E，a h:mm" else "MMM d, E, a h:mm "
        val locale = getThisActivity()!!.getLocaleCompat()
        val sdf = SimpleDateFormat(format, locale)
        val dateStr = sdf.format(calendar.time)
            .replace("A. M.", "AM")
            .replace("P. M.", "PM")
        // 0 点时将 0:xx 显示为 12:xx
        val finalDateStr =
            if (calendar.get(Calendar.HOUR_OF_DAY) == 0) {
                dateStr.replace("0:", "12:")
            } else {
                dateStr
            }
        findViewById<TextView>(R.id.tv_date).text = finalDateStr
    }

    /**
     * Every field is trimmed first, so whitespace-only text counts as empty; all four must be
     * non-empty for the button to be enabled with the pressed/disabled state drawable.
     */
    private fun updateDoneButton() {
        val label = findViewById<EditText>(R.id.et_label).text.toString().trim()
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        val date = findViewById<TextView>(R.id.tv_date).text.toString().trim()
        val repeat = findViewById<TextView>(R.id.tv_repeat).text.toString().trim()

        if (label.isNotEmpty() && content.isNotEmpty() && date.isNotEmpty() && repeat.isNotEmpty()) {
            // 可用状态，使用状态背景
            findViewById<Button>(R.id.btn_done).apply {
                isEnabled = true
                createStateDrawableFromRes(
                    R.drawable.shape_rectangle_r4_primary,
                    R.drawable.shape_rectangle_r4_primary_disable
                )
            }
        } else {
            // 不可用状态
            findViewById<Button>(R.id.btn_done).apply {
                isEnabled = false
                setBackgroundResource(R.drawable.shape_rectangle_r4_primary_disable)
            }
        }
    }

    /**
     * Only TimerReminder entries are kept, so other WeekMode items in the list are silently left
     * out of the submitted data.
     */
    private fun submitReminders(list: List<WeekMode>, callback: ZenvafenApi.ResultCallback<String>) {
        val timerReminders = ArrayList<TimerReminder>()
        for (w in list) {
            if (w is TimerReminder) {
                timerReminders.add(w)
            }
        }

        // 只提交 TimerReminder 类型的数据
        val ConfigCode = ExpandProtocol_582.SetTimerReminderAndAlarmClock.getCloudDataKey()
        // The filtered list is sent as Gson JSON under "Cache_DataSre" with the cloud data key,
        // alongside the bound device serial number, command "0118" and an empty "Data" array.
        val json = toJsonString(
            "Serialnumber" to AppConfig.getCurrentDeviceBind().Serialnumber,
            "Command" to "0118",
            "Data" to arrayOf<Byte>(),
            "Cache_Desc" to ConfigCode,
            "Cache_DataSre" to Gson().toJson(timerReminders),
        )

        // The three flags are passed through as given; success and failure both reach the caller's
        // callback.
        accessDeviceWithUserPermissionCheck(
            false,
            false,
            true,
            ZenvafenApi.getApiService().sendDeviceCommandWithCloudCacheData(json),
            callback,
        )
    }
}
