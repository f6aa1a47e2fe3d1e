/*
 * Lets the user compose a holiday greeting card, or view an existing one read-only, and send it to
 * the current device. Setup in loadViewAndDataAfterOnCreate picks the mode from the launch extras
 * and resolves a template and a sender id, finishing if either is missing. It then sizes the
 * preview card and the theme grid from the screen width and wires the inputs. Text watchers, the
 * date picker and theme taps all write into the shared greetingCard and themeId, push the card
 * into the GreetingCardContainer preview, and call refreshDone, which enables Done only when every
 * field is filled. Done sends the card and closes the screen on success.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.GreetingCardTemplate
import com.weigan.loopview.LoopView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.GridDividerItemDecoration
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.capitalizeFirst
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.listenWheelScrollState
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.CalendarWheels
import com.jalvifen.zenvafen3.widgets.GreetingCardContainer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Pause, resume and destroy are forwarded to the preview container, so its video playback follows
 * the screen's lifecycle.
 */
class EditGreetingCardActivity : BaseActivity() {

    /**
     * There are two entry points. A GreetingCard extra opens that card read-only, while
     * HolidayType and HolidayName open a blank card built on that holiday's template.
     */
    companion object Launcher {

        fun startNew(context: Context, greetingCard: GreetingCard) {
            val intent = Intent(context, EditGreetingCardActivity::class.java)
            intent.putExtra("GreetingCard", greetingCard)
            context.startActivity(intent)
        }

        fun startHoliday(context: Context, holidayType: String, holidayName: String) {
            val intent = Intent(context, EditGreetingCardActivity::class.java)
            intent.putExtra("HolidayType", holidayType)
            intent.putExtra("HolidayName", holidayName)
            context.startActivity(intent)
        }
    }

    /**
     * Month names indexed from zero; the picker formatter maps month value 1 to index 0.
     */
    private lateinit var months: Array<String>

    /**
     * Resolved by holiday name for a new card, or by the card's themeId for an existing one; its
     * enabled items fill the theme grid.
     */
    private lateinit var template: GreetingCardTemplate

    /**
     * Assigned before any use: it is taken from the intent in edit mode, or created blank once the
     * sender id is known.
     */
    private lateinit var greetingCard: GreetingCard

    /**
     * True only when the launch intent carried a GreetingCard. In that mode every input is
     * disabled and Done just closes the screen.
     */
    private var isEditing = false

    private var holidayName = ""

    /**
     * Sender id stamped onto the card at send time; setup finishes the screen when it resolves
     * empty.
     */
    private var fromId = ""

    /**
     * Id of the selected theme, kept in step with greetingCard.ThemeId. ThemeAdapter reads it to
     * draw the selected overlay, and empty means no theme is selected.
     */
    internal var themeId = ""

    var calendar: Calendar = Calendar.getInstance()

    /**
     * Per-column flags updated by the date picker's scroll listeners; reset to zero each time the
     * picker opens.
     */
    var selectionMask: Byte = 0

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        (intent.getParcelableExtra<Parcelable>("GreetingCard") as? GreetingCard)?.let {
            isEditing = true
            greetingCard = it
        }

        if (!isEditing) {
            // A missing template finishes the screen before setContentView, so no views are
            // inflated on this path.
            template = TimSdk.findGreetingCardTemplateByName(intent.getStringExtra("HolidayType") ?: "") ?: run {
                finish()
                return
            }
        } else {
            template = TimSdk.findGreetingCardTemplateByTheme(greetingCard.ThemeId) ?: run {
                finish()
                return
            }
        }

        // The SDK user id is preferred. Otherwise a logged-in user yields U_ plus the login name,
        // so login name abc gives U_abc.
        fromId = TimSdk.getUserId() ?: ""

        if (fromId.isEmpty()) {
            val user = AppConfig.getCurrentUser()
            fromId = if (user != null) {
                if (user.isLogined) "U_" + user.LoginName else ""
            } else {
                ""
            }
        }

        if (fromId.isEmpty()) {
            finish()
            return
        }

        months = resources.getStringArray(R.array.months)

        if (!isEditing) {
            greetingCard = GreetingCard()
        }

        holidayName = intent.getStringExtra("HolidayName") ?: ""
        // Falls back to the template name when no HolidayName extra was given, which is always the
        // case for cards opened through startNew.
        if (holidayName.isEmpty()) {
            holidayName = template.name
        }

        setContentView(R.layout.activity_gretting_card)
        setupToolbar()

        // Real metrics include the system bar areas, so widthPixels is the full physical width.
        val metrics = DisplayMetrics().also {
            windowManager.defaultDisplay.getRealMetrics(it)
        }

        val cardBoxSize = metrics.widthPixels.let { screenWidth ->
            val title = findViewById<EditText>(R.id.et_title)
            val titleLayoutParams = title.layoutParams as ViewGroup.MarginLayoutParams

            fun calcCardBoxSize(): Int {
                // Example: a 1080 px screen, title margins of 40 + 40 and a 20 px divider give
                // (1000 - 20) / 2 = 490 px per card box.
                val width = screenWidth - (titleLayoutParams.leftMargin + titleLayoutParams.rightMargin)
                return (width - findViewById<View>(R.id.divider).layoutParams.width) / 2
            }

            val contentPadding = calcCardBoxSize()
            // Pushes the selector divider down by one card box height.
            val selector = findViewById<View>(R.id.divider_mGreetingCardSelector)
            (selector.layoutParams as ViewGroup.MarginLayoutParams).topMargin += contentPadding

            findViewById<GreetingCardContainer?>(R.id.mGreetingCardContainer)?.let { container ->
                val width = container.paddingLeft + contentPadding + container.paddingRight
                val height = container.paddingTop + contentPadding + container.paddingBottom

                container.layoutParams.width = width
                container.layoutParams.height = height

                findViewById<RecyclerView>(R.id.mGreetingCardThemesList).apply {
                    val listLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
                    // Shifting up by paddingTop and down by the list's top margin lines the card
                    // content up with the top of the theme grid.
                    container.translationY = (-container.paddingTop + listLayoutParams.topMargin).toFloat()
                    container.translationX = container.paddingRight.toFloat()
                }
            }

            (findViewById<View>(R.id.divider).layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Inside apply, width is the divider's own layout width, so this centres the
                // divider: (1080 - 20) / 2 = 530 px.
                setLeftMarginCompat((screenWidth - width) / 2)
            }

            // The box size becomes cardBoxSize, which ThemeAdapter uses to size the grid items.
            contentPadding
        }

        val gutter = DisplayUtils.dpToPx(thisActivity, 8f)
        val adapter = ThemeAdapter(cardBoxSize, gutter, this@EditGreetingCardActivity)
        findViewById<RecyclerView>(R.id.mGreetingCardThemesList).apply {
            // Two columns; ThemeAdapter splits cardBoxSize into two rows using the same gutter.
            layoutManager = GridLayoutManager(this@EditGreetingCardActivity, 2)
            addItemDecoration(GridDividerItemDecoration(gutter, 0))
            this.adapter = adapter
        }

        // Disabled theme items are dropped before display, so adapter positions refer to the
        // filtered list.
        template.items?.let { items ->
            adapter.setList(items.filter { it.IsEnable })
        }

        findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setUserVideo2()

        // For a new card the preview starts on the first theme. Once its resources load, themeId
        // is cleared, so no theme counts as chosen and Done stays disabled until the user taps
        // one.
        if (!isEditing) {
            adapter.getItemOrNull(0)?.let { findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setGreetingCardThemeInfo(it._id, "", false) }
            findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setOnCardResourceLoadListener(object : GreetingCardContainer.CardResourceLoadListener {
                override fun onCardResourceLoaded() {
                    themeId = ""
                    greetingCard.ThemeId = ""
                    refreshDone()
                    adapter.notifyDataSetChanged()
                }
            })
            // Theme taps are wired only in new-card mode; in edit mode the grid cannot change the
            // theme.
            adapter.setOnItemClickListener { _, view, position -> onThemeClicked(adapter, view, position) }
        }

        // Bound before the edit-mode setText calls below, so prefilled text also passes through
        // the watcher and updates the counters and the preview.
        bindTextWatchers()

        if (isEditing) {
            findViewById<EditText>(R.id.et_title).setText(greetingCard.Title)
            findViewById<EditText>(R.id.et_content).setText(greetingCard.Message)
            findViewById<EditText>(R.id.et_signature).setText(greetingCard.Signature)

            calendar.timeInMillis = greetingCard.Time
            updateDateLabel(calendar)

            themeId = greetingCard.ThemeId
            findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setGreetingCard(greetingCard)
            findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setGreetingCardThemeInfo(greetingCard.ThemeId)

            findViewById<EditText>(R.id.et_title).isEnabled = false
            findViewById<EditText>(R.id.et_content).isEnabled = false
            findViewById<EditText>(R.id.et_signature).isEnabled = false
            findViewById<TextView>(R.id.tv_date).isEnabled = false

            findViewById<Button>(R.id.btn_done).setOnClickListener { onBackClicked(it) }
        } else {
            // Seeds themeId from the first item; the load listener above clears it again when the
            // card resources finish loading.
            themeId = adapter.getItemOrNull(0)?.let { it._id ?: "" } ?: ""
            greetingCard.ThemeId = themeId

            findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setOnInterceptBtnPlayListener(object : GreetingCardContainer.OnInterceptBtnPlayListener {
                // Preview playback is blocked, with a tip, until title, message, signature and
                // date are all set; the theme is not checked here.
                override fun shouldInterceptPlay(): Boolean {
                    return if (!greetingCard.Title.isNullOrEmpty()
                            && !greetingCard.Message.isNullOrEmpty()
                            && !greetingCard.Signature.isNullOrEmpty()
                            && greetingCard.Time != 0L) {
                        false
                    } else {
                        showSimpleDialogTipsDefaults(-1, R.string.tips_greetingcard_missing_required_inputs)
                        true
                    }
                }
            })

            findViewById<Button>(R.id.btn_done).setOnClickListener { onSaveClicked(it) }
        }
    }

    override fun onDestroy() {
        // The nullable lookup covers the setup paths that finish before setContentView, where no
        // container exists.
        findViewById<GreetingCardContainer?>(R.id.mGreetingCardContainer)?.let { container ->
            container.release()
        }

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).pauseVideo()
    }

    override fun onResume() {
        super.onResume()
        findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).resumePlayback()
    }

    override fun setupToolbar() {
        super.setupToolbar()

        immersionBar?.keyboardEnable(false)
        titleView?.text = holidayName
    }

    /**
     * A single watcher serves all three inputs and dispatches on the view id.
     */
    private fun bindTextWatchers() {
        val watcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(textView: TextView, s: Editable?) {
                val text = s?.toString() ?: ""
                val len = text.length
                when (textView.id) {
                    R.id.et_title -> {
                        // The card stores trimmed text while the counter counts the raw length.
                        // Typing "Hi " stores Hi and shows 3/14, and an empty field shows no
                        // counter.
                        greetingCard.Title = text.trim()
                        findViewById<TextView>(R.id.tv_title_words).text = if (len != 0) "$len/14" else ""
                    }
                    R.id.et_content -> {
                        greetingCard.Message = text.trim()
                        findViewById<TextView>(R.id.tv_content_words).text = if (len != 0) "$len/80" else ""
                    }
                    R.id.et_signature -> {
                        greetingCard.Signature = text.trim()
                        findViewById<TextView>(R.id.tv_signature_words).text = if (len != 0) "$len/12" else ""
                    }
                    else -> { /* no-op */ }
                }
                // The preview is refreshed only once a theme is set.
                if (!greetingCard.ThemeId.isNullOrEmpty()) {
                    findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setGreetingCard(greetingCard)
                }

                refreshDone()
            }
        }
        findViewById<EditText>(R.id.et_title).addTextWatcher(watcher)
        findViewById<EditText>(R.id.et_content).addTextWatcher(watcher)
        findViewById<EditText>(R.id.et_signature).addTextWatcher(watcher)

        findViewById<TextView>(R.id.tv_date).setOnClickListener {
            // A true result from tryLock drops the click.
            if (it.tryLock()) {
                return@setOnClickListener
            }

            // Starts from now, except that exactly midnight to the second becomes 00:00:45. A card
            // that already has a time overrides this.
            calendar = Calendar.getInstance().apply {
                if (get(Calendar.HOUR_OF_DAY) == 0 && get(Calendar.MINUTE) == 0 && get(Calendar.SECOND) == 0) {
                    set(Calendar.SECOND, 45)
                }
            }

            if (greetingCard.Time > 0) {
                calendar.timeInMillis = greetingCard.Time
            }

            val showColumns = resources.getIntArray(R.array.format_date_selector)
            val formatYear = getString(R.string.format_year)
            val formatDay = getString(R.string.format_day)
            // The picker shows date columns only and receives the current time as its minimum
            // date.
            val picker = CalendarWheels.Builder<LoopView>(thisActivity)
                .setDate(calendar.time)
                .setShowDate(true)
                .setShowTime(false)
                .setMinDate(System.currentTimeMillis())
                .setColumns(*showColumns)
                .setFormatter(object : CalendarWheels.ValueFormatter() {
                    override fun format2(vlaue: Int, order: Int): String {
                        return when (order) {
                            // Orders 0 and 2 fill their format strings with the number. Order 1
                            // maps month 1..12 to months[0..11], so 3 gives months[2].
                            0/*Year*/ -> formatYear.format(vlaue.toString())
                            1/*Month*/ -> months[vlaue - 1]
                            2/*Day*/ -> formatDay.format(vlaue.toString())
                            else -> super.format2(vlaue, order)
                        }
                    }
                })
                .build()
            val primaryTextColor = ContextCompat.getColor(this@EditGreetingCardActivity, R.color.font_color_gray_3)
            val secondaryTextColor = ContextCompat.getColor(this@EditGreetingCardActivity, R.color.font_color_gray_2)
            var dialog: ZenvafenStyleDialog? = null
            // Reset on every opening; the scroll listeners below rebuild the mask from the column
            // states.
            selectionMask = 0
            var canEnableButton = false
            picker.wheelContainer.apply {

                showColumns.forEachIndexed { index, colIndex ->
                    (picker.getColumnView(colIndex) as LoopView).apply {
                        setOuterTextColor(secondaryTextColor)
                        setCenterTextColor(primaryTextColor)
                        // Tags each column with its position in showColumns, which is also the
                        // index passed to changeBitValue below.
                        setTag(R.id.key_Index, index)

                        if (colIndex == 1) {
                            (layoutParams as LinearLayout.LayoutParams).weight = 1.3f
                        }
                        // Each scroll passes the column position to
                        // ExpandProtocol_582.changeBitValue on selectionMask, with 1 when not
                        // outbound and 0 otherwise. Column 6 is the only column registered with
                        // true.
                        listenWheelScrollState(colIndex == 6) { isOutbound ->
                            selectionMask = ExpandProtocol_582.changeBitValue(selectionMask, index, if (!isOutbound) 1 else 0)

                            // canEnableButton latches once any flag is set. After that, a mask
                            // back at zero calls dialog?.updateButtonState().
                            if (selectionMask != 0.toByte()) {
                                canEnableButton = true
                            } else if (canEnableButton) {
                                dialog?.disableButton()
                            }
                        }
                    }
                }

                // The wheels get a fixed height of 240 dp.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(thisActivity, 240f))
            }

            val styleDialog = ZenvafenStyleDialog.Helper.createWithInputView(this@EditGreetingCardActivity, holidayName, "")
            // Assigned before show so the scroll listeners, which capture dialog, can reach it.
            dialog = styleDialog
            styleDialog.apply {
                setButtonTexts(R.string.cancel, rightBtn = R.string.ok)
                setContentView(picker.wheelContainer)
                hideMessageAndInput()
                getTitleView().apply {
                    textSize = 24f
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }
                hideCloseButton()
                setListener(object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                        mImmersionBar.transparentStatusBar()
                    }

                    // Only this callback commits a choice: it copies the picker's calendar into
                    // greetingCard.Time, relabels the date and re-evaluates Done.
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)

                        calendar = picker.calendar
                        greetingCard.Time = calendar.timeInMillis

                        updateDateLabel(calendar)
                        refreshDone()
                    }
                })

                showWithTag()
            }

            it.postponeRunnable(1000)
        }
    }

    /**
     * Formats with the full month name in the app's locale. A zh language code switches to the
     * year-month-day pattern, and the result then passes through capitalizeFirst.
     */
    private fun updateDateLabel(calendar: Calendar) {
        val language = thisActivity!!.getLanguageCompat().lowercase(Locale.getDefault())
        var pattern = "MMMM d, yyyy"
        if (language == "zh") {
            pattern = "yyyy年MMMMd日"
        }

        val formatter = SimpleDateFormat(pattern, thisActivity!!.getLocaleCompat())
        val formattedDate = formatter.format(calendar.apply { get(Calendar.MONTH) }.time)

        findViewById<TextView>(R.id.tv_date).text = formattedDate.capitalizeFirst(getLocaleCompat(), true)
    }

    /**
     * Changing the theme requires title, message, signature and date first; otherwise a tip is
     * shown.
     */
    private fun onThemeClicked(adapter: ThemeAdapter, view: View, position: Int) {
        if (view.tryLock()) {
            return
        }

        if (!greetingCard.Title.isNullOrEmpty()
            && !greetingCard.Message.isNullOrEmpty()
            && !greetingCard.Signature.isNullOrEmpty()
            && greetingCard.Time != 0L
        ) {
            view.postponeRunnable(500)

            // Finds the current theme's position, or -1 when none is selected; tapping the already
            // selected theme does nothing.
            val selectedIndex = if (themeId.isNotEmpty()) adapter.data.indexOfFirst { it._id == themeId } else -1
            if (selectedIndex == position) {
                return
            }

            selectTheme(adapter.data[position]._id)
            // Example: with the theme at position 2 selected, tapping 0 notifies positions 2 and
            // 0, so both overlays redraw.
            if (selectedIndex != -1) {
                adapter.notifyItemChanged(selectedIndex)
            }
            adapter.notifyItemChanged(position)
            findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setGreetingCard(greetingCard)
            refreshDone()
            return
        }

        showSimpleDialogTipsDefaults(-1, R.string.tips_greetingcard_missing_required_inputs)
        view.postponeRunnable(1000)
    }

    /**
     * Keeps the field and the card's themeId in step, and reloads the preview theme with true as
     * the last argument, unlike the false used at setup.
     */
    fun selectTheme(themeId: String) {
        this.themeId = themeId
        greetingCard.ThemeId = themeId
        findViewById<GreetingCardContainer>(R.id.mGreetingCardContainer).setGreetingCardThemeInfo(themeId, "", true)
    }

    private fun onBackClicked(view: View) {
        if (view.releaseLock()) {
            return
        }
        finish()
    }

    private fun onSaveClicked(view: View) {
        if (view.releaseLock()) {
            return
        }
        // With no current device, nothing is sent and nothing is shown.
        if (AppConfig.getCurrentDeviceBind() == null) {
            return
        }

        // fromId is stamped onto the card only here, at send time.
        greetingCard.FromId = fromId
        showProgressPopup()

        // The destination is D_ plus the device serial number.
        TimSdk.sendGreetingCard("", "D_" + AppConfig.getCurrentDeviceBind().Serialnumber, greetingCard,
            this.createActivityProxy(object : RequestCallback<Any>() {
                override fun onResultOnUiThread(code: Int, result: Any?) {
                    dismissProgressPopup()
                    // Only code 10000 counts as success. The success tip closes the screen through
                    // FinishOnDismissListener, while the failure tip leaves the inputs in place
                    // for a retry.
                    if (code == ResponseCode.Result_OK) {
                        showSimpleDialogTipsDefaults(-1, R.string.tips_greetingcard_send_success,
                            listener = FinishOnDismissListener(this@EditGreetingCardActivity))
                    } else {
                        showSimpleDialogTipsDefaults(R.string.tips, R.string.tips_greetingcard_send_failed)
                    }
                }
            }))
    }

    /**
     * Done is enabled only when title, message, signature, date and theme are all present. The
     * disabled state uses a fixed background; the enabled state uses normal and pressed
     * backgrounds.
     */
    private fun refreshDone() {
        if (greetingCard.Title.isNullOrEmpty()
            || greetingCard.Message.isNullOrEmpty()
            || greetingCard.Signature.isNullOrEmpty()
            || greetingCard.Time == 0L
            || greetingCard.ThemeId.isNullOrEmpty()
        ) {
            findViewById<Button>(R.id.btn_done).isEnabled = false
            findViewById<Button>(R.id.btn_done).setBackgroundResource(R.drawable.shape_greeting_card_question_dialog_yellow_btn_disabled)
        } else {
            findViewById<Button>(R.id.btn_done).isEnabled = true
            findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(R.drawable.shape_greeting_card_question_dialog_yellow_btn, R.drawable.shape_greeting_card_question_dialog_yellow_btn_pressed)
        }
    }
}
