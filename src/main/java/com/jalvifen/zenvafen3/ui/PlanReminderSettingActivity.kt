/*
 * Lets the user pick a plan reminder. A row of five type buttons chooses a category, and a list
 * below shows that category's reminder names, of which one can be checked. The reminder is an int
 * pair of type index and chosen item index. It is read from the "data" list at "position", or
 * created as [0, -1] when no position is given. Selection state lives in checkedPosition, which
 * the type listener, the list adapter and the next button all share, and the button's background
 * follows it through updateNextButton. Pressing next writes the choice, inserts a new reminder at
 * the front of the list and opens SetWeekModeActivity; an OK result from there is passed back and
 * this screen closes.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.entity.TimerReminder
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.widgets.SuperRadioGroup

class PlanReminderSettingActivity : BaseActivity() {

    /**
     * The reminder being edited; its reminder array holds the type index at 0 and the chosen item
     * index at 1, with -1 meaning no item.
     */
    private var reminder: TimerReminder? = null
    /**
     * The whole list, received from the intent and sent on to the next screen; when the intent
     * carries none it stays null until next creates an empty one.
     */
    private var reminders: MutableList<TimerReminder>? = null
    /**
     * Adapter position of the checked list item, or -1 when none; the next button acts only when
     * this is not -1.
     */
    private var checkedPosition = -1
    /**
     * Index of reminder within reminders; -1 means a new reminder not yet in the list.
     */
    private var reminderIndex = -1
    /**
     * Type and item of the last confirmed choice; the type listener uses them to restore the
     * checked item when the user returns to that type.
     */
    private var reminderType = -1
    private var reminderValue = -1
    private var typeButtons: Array<RadioButton>? = null
    /**
     * Passed through unchanged to SetWeekModeActivity.
     */
    private var isAdd = false

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.Plan_Reminder)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_plan_reminder_setting)

        typeButtons = arrayOf(
            findViewById(R.id.rb_daily),
            findViewById(R.id.rb_interests),
            findViewById(R.id.rb_sports),
            findViewById(R.id.rb_studies),
            findViewById(R.id.rb_chores)
        )

        reminders = intent.getParcelableArrayListExtra<TimerReminder>("data")
        isAdd = intent.getBooleanExtra("isAdd", false)
        reminderIndex = intent.getIntExtra("position", -1)

        // Without a position, a fresh reminder of type 0 with no item is made. With a position but
        // an empty or missing list, reminder stays null and the defaults below give type 0 and no
        // item.
        if (reminderIndex == -1) {
            reminder = TimerReminder().also {
                it.reminder = intArrayOf(
                    0,
                    -1
                )
            }
        } else {
            if (reminders?.isNotEmpty() == true) reminder = reminders!![reminderIndex]
        }
        // reminderType must lie in 0 to 4, since it indexes typeButtons further down.
        reminderType = reminder?.reminder?.get(0) ?: 0
        reminderValue = reminder?.reminder?.get(1) ?: -1

        setupToolbar()

        // Usable row width is the screen width minus the group's side margins and twice the first
        // button's right margin, split in three. Example: a 1080 px screen, 48 px margins and a 12
        // px right margin give 960, so each button is 320 px wide.
        val rgReminders = findViewById<SuperRadioGroup>(R.id.rg_reminders)
        val lp1 = rgReminders.layoutParams as ViewGroup.MarginLayoutParams
        val screenWidth = resources.displayMetrics.widthPixels
        var rgWidth = screenWidth - lp1.leftMargin - lp1.rightMargin
        val lp2 = findViewById<RadioButton>(R.id.rb_daily).layoutParams as ViewGroup.MarginLayoutParams
        rgWidth = rgWidth - lp2.rightMargin * 2
        var btWidth = rgWidth / 3

        if (typeButtons != null) {
            val reminderNames = resources.getStringArray(R.array.reminder_type)
            var desText = reminderNames[0]
            var hasFullModel = true


            // Each button gets the third-width and its label while the loop tracks the longest
            // label. hasFullModel records whether that label sits in the first row of three (index
            // 0 to 2); it stays true if the first label is already the longest.
            for (i in typeButtons!!.indices) {
                val lp = typeButtons!![i].layoutParams as ViewGroup.MarginLayoutParams
                lp.width = btWidth

                typeButtons!![i].text = reminderNames[i]

                if (reminderNames[i].length > desText.length) {
                    hasFullModel = i <= 2
                    desText = reminderNames[i]
                }
            }

            // The longest label is measured with the first button's paint; the buttons are widened
            // only when it leaves less than addw of spare width.
            val desWidth = ((typeButtons!![0].paint.measureText(desText)).toInt())
            var addw = DisplayUtils.dpToPx(rgReminders.context, 16f)
            if (btWidth - desWidth < addw) {
                if (hasFullModel) {
                    var maxMargin = 0
                    // Shrink the extra width until the first row of three buttons fits
                    do {
                        // Each pass tries a width of label plus addw and splits the space left by
                        // three such buttons into side margins. Example: 984 px usable and a 310
                        // px label. With addw at 48 the result is 984 - 1074 < 0, and addw steps
                        // down a pixel at a time until 17, where 3 px remain and maxMargin is 1.
                        btWidth = desWidth + addw
                        val screenWidth =
                            resources.displayMetrics.widthPixels - lp1.leftMargin - lp1.rightMargin - btWidth * 3
                        maxMargin = screenWidth / 2
                        if (maxMargin > 0) {
                            for (k in typeButtons!!.indices) {
                                if (k > 2) break
                                val lp = typeButtons!![k].layoutParams as ViewGroup.MarginLayoutParams
                                lp.width = btWidth
                                // Only margins that are already non-zero are replaced, so the
                                // row's outer edges keep a zero margin.
                                if (lp.leftMargin != 0) {
                                    lp.setLeftMarginCompat(maxMargin)
                                }
                                if (lp.rightMargin != 0) {
                                    lp.setRightMarginCompat(maxMargin)
                                }
                            }
                            break
                        }
                        // If addw drops below zero no pass fits, and the buttons keep the
                        // third-width set above.
                        addw--
                    } while (maxMargin <= 0 && addw >= 0)
                } else {
                    // The longest label is in the second row, so only buttons 3 and 4 are widened;
                    // the first row keeps the third-width.
                    btWidth = desWidth + addw
                    for (k in 3 until 5) {
                        val lp = typeButtons!![k].layoutParams as ViewGroup.MarginLayoutParams
                        lp.width = btWidth
                    }

                }
            }


            // The saved item and type are restored before the listener is attached, so this
            // initial check does not run it.
            checkedPosition = reminderValue
            rgReminders.check(typeButtons!![reminderType].id)


            // Selecting a type stores its index in reminder slot 0 and shows that type's names.
            // The checked item comes back only when the new type equals the last confirmed type.
            // Any other type starts with nothing checked, which disables next.
            rgReminders.setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_daily -> reminder?.reminder?.set(0, 0)
                    R.id.rb_interests -> reminder?.reminder?.set(0, 1)
                    R.id.rb_sports -> reminder?.reminder?.set(0, 2)
                    R.id.rb_studies -> reminder?.reminder?.set(0, 3)
                    R.id.rb_chores -> reminder?.reminder?.set(0, 4)
                }
                if (reminderType != -1 && reminderValue != -1) {
                    checkedPosition =
                        (if (reminderType == (reminder?.reminder?.get(0) ?: -1)) reminderValue else -1)
                } else {
                    checkedPosition = -1
                }
                reminder?.let {
                    // getReminderNameByType returns an array that is spread into a list; the !!
                    // requires that array to be non-null.
                    reminderAdapter.setList(listOf(*it.getReminderNameByType(getThisActivity())!!))
                }
                updateNextButton()
            }

        }


        val rvList = findViewById<RecyclerView>(R.id.rv_List)
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.itemAnimator = DefaultItemAnimator()
        // Gives the first item a band above and below it and every other item a band below, each
        // dividerHeight tall, then paints those bands in the divider colour.
        rvList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private var paint: Paint? = null
            private var dividerHeight = 0
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val pos = parent.getChildAdapterPosition(view)
                // The height is read lazily on first layout; while shadowOffset is zero it is read
                // again on every call.
                if (dividerHeight == 0) {
                    dividerHeight = AppContextHolder.ToolbarDimens.shadowOffset
                }
                if (pos == 0) {
                    // Kotlin's indexed assignment on Rect calls set(left, top, right, bottom), so
                    // this reserves dividerHeight above and below.
                    outRect[0, dividerHeight, 0] = dividerHeight
                } else {
                    outRect[0, 0, 0] = dividerHeight
                }
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)
                if (paint == null) {
                    paint = Paint()
                    paint!!.isAntiAlias = true
                    paint!!.color =
                        ContextCompat.getColor(getThisActivity(), R.color.recycler_view_offset)
                }
                val childCount = parent.childCount
                // Each attached child gets a band from its bottom edge down by dividerHeight,
                // inset by its horizontal padding. The first attached child also gets one just
                // above its top, matching the top offset given to position 0.
                for (i in 0 until childCount) {
                    val view = parent.getChildAt(i)
                    val tp = view.bottom
                    val left = view.getPaddingLeft()
                    val right = view.width - view.getPaddingRight()
                    val bm = tp + dividerHeight
                    //top
                    if (i == 0) c.drawRect(
                        left.toFloat(),
                        (view.top - dividerHeight).toFloat(),
                        right.toFloat(),
                        (view.top).toFloat(),
                        paint!!
                    )
                    c.drawRect(
                        left.toFloat(),
                        tp.toFloat(),
                        right.toFloat(),
                        bm.toFloat(),
                        paint!!
                    )
                }
            }

            override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDrawOver(c, parent, state)
            }
        })


        rvList.adapter = reminderAdapter

        // Fills the list for the starting type and sets the button state before any user input.
        reminder?.let {
            reminderAdapter.setList(listOf(*it.getReminderNameByType(getThisActivity())!!))
        }
        updateNextButton()

        // Bold is faked on the next button only under the Simplified Chinese locale.
        findViewById<Button>(R.id.btn_next).applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) {
            setFakeBold(
                true
            )
        }
        findViewById<Button>(R.id.btn_next)
            .setOnClickListener { view ->
                if (checkedPosition != -1) {
                    reminder!!.reminder[1] = checkedPosition

                    if (reminders == null) {
                        reminders = ArrayList<TimerReminder>()
                    }

                    // A new reminder is added once. Afterwards reminderIndex is no longer -1, so
                    // pressing next again after returning does not add it twice. Either branch
                    // leaves it at index 0.
                    if (reminderIndex == -1) {
                        if (!reminders!!.isEmpty()) {
                            reminders!!.add(0, reminder!!)
                            reminderIndex = 0
                        } else {
                            reminders!!.add(reminder!!)
                            reminderIndex = reminders!!.size - 1
                        }
                    }

                    val intent = Intent(getThisActivity(), SetWeekModeActivity::class.java)
                    intent.putExtra(
                        "Key_WeekMode_Option__hpegof1548wn46416fagqt",
                        1002
                    )
                    // The cast holds because the list either came from getParcelableArrayListExtra
                    // or was created here as an ArrayList.
                    intent.putParcelableArrayListExtra("data", reminders as ArrayList<TimerReminder>)
                    intent.putExtra("position", reminderIndex)
                    intent.putExtra("isAdd", isAdd)
                    // Request code 100 is matched in onActivityResult.
                    startActivityForResult(intent, 100)
                }
            }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the week-mode screen closes this one and forwards its data; any
        // other result returns here with the selection intact.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Layout id 0 is passed because each row is built in code as a radio button rather than
     * inflated.
     */
    private val reminderAdapter: BaseQuickAdapter<String, BaseViewHolder> =
        object : BaseQuickAdapter<String, BaseViewHolder>(0) {
            private var mBackgroundResource = 0
            override fun createBaseViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                val context = context
                // toggle is overridden so that tapping a checked row unchecks it; a plain
                // RadioButton only checks itself on tap.
                val root: AppCompatRadioButton = object : AppCompatRadioButton(context) {
                    override fun toggle() {
                        isChecked = !isChecked
                    }
                }

                // The theme's selectableItemBackground resource is resolved once and reused for
                // every row.
                if (mBackgroundResource == 0) {
                    val outValue = TypedValue()
                    context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackground,
                        outValue,
                        true
                    )
                    mBackgroundResource = outValue.resourceId
                }

                root.textSize = 18.25f
                root.isChecked = false

                root.setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)


                val colors =
                    AppCompatResources.getColorStateList(context, R.color.plan_tine_reminded_color)
                root.setTextColor(colors)
                // With the button drawable removed only the text remains, and its state-list
                // colour shows whether the row is checked.
                root.buttonDrawable = null

                root.gravity = Gravity.CENTER_VERTICAL
                val mRootLp = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                root.layoutParams = mRootLp
                val padding = DisplayUtils.dpToPx(context, 12f)
                root.setPadding(0, padding, 0, padding)
                root.setBackgroundResource(mBackgroundResource)
                return createBaseViewHolder(root)
            }

            override fun convert(helper: BaseViewHolder, item: String) {
                val root = helper.itemView as RadioButton
                // The view id is set to the layout position so the check listener can tell which
                // row fired.
                val position = helper.layoutPosition
                root.text = item
                root.id = position
                // The listener is detached while the checked state is set from checkedPosition, so
                // rebinding a recycled view does not count as a user choice.
                root.setOnCheckedChangeListener(null)

                root.isChecked = checkedPosition == position

                root.setOnCheckedChangeListener(checkListener)
            }

            private val checkListener: CompoundButton.OnCheckedChangeListener =
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val clickPosition = buttonView.id
                        LogUtil.i(
                            "gyTest",
                            "clickPosition  $clickPosition  isChecked $isChecked currentCheckedPosition $checkedPosition"
                        )
                        // Unchecking the current row clears the selection. Checking another row
                        // first unchecks the old one, keeping a single checked row. If the old
                        // row's view is on screen it is unchecked directly and silently; otherwise
                        // notifyItemChanged rebinds it.
                        if (clickPosition == checkedPosition) {
                            if (!isChecked) checkedPosition = -1
                        } else if (clickPosition != checkedPosition) {
                            if (isChecked) {
                                if (checkedPosition != -1) {
                                    val rvList = findViewById<RecyclerView>(R.id.rv_List)
                                    val vh = rvList.findViewHolderForLayoutPosition(checkedPosition)
                                    if (vh != null) {
                                        val cb = vh.itemView as CompoundButton
                                        cb.setOnCheckedChangeListener(null)
                                        cb.isChecked = false
                                        cb.setOnCheckedChangeListener(this)
                                    } else {
                                        reminderAdapter.notifyItemChanged(checkedPosition)
                                    }
                                }
                                checkedPosition = clickPosition
                            }
                        }
                        // A live selection also becomes the confirmed type and item that the type
                        // listener restores.
                        if (checkedPosition != -1) {
                            reminderType = reminder?.reminder?.get(0) ?: -1
                            reminderValue = checkedPosition
                        }
                        updateNextButton()
                    }
                }
        }


    /**
     * With no selection the next button gets the disabled background and the tag is set to true.
     * Otherwise the tag is read as a Boolean, with no tag counting as true. When it is true, the
     * button gets the disabled-to-normal animation with the normal background as its state, and
     * the tag is set to false.
     */
    private fun updateNextButton() {
        if (checkedPosition == -1) {
            findViewById<Button>(R.id.btn_next)
                .setBackgroundResource(R.drawable.common_button_background_disabled)
            findViewById<Button>(R.id.btn_next).tag = true
        } else {
            val isLastDisabled = findViewById<Button>(R.id.btn_next).tag as? Boolean ?: true
            if (isLastDisabled) {
                findViewById<Button>(R.id.btn_next).createStateDrawableFromRes(
                    R.drawable.common_button_background_disabled_to_normal_animation,
                    R.drawable.common_button_background_normal
                )
                findViewById<Button>(R.id.btn_next).tag = false
            }
        }
    }


}
