/*
 * Lets the user pick a daily step goal for one device, one decimal digit per wheel, and saves it
 * to the server and then to local config. onViewCreated reads the device serial and the current
 * goal from the arguments, splits the goal into digits, and sets up each wheel's look, start
 * position and selection callback. The selection callbacks share stepBits and stepDigits, and they
 * enable the done button only when every wheel reports a settled selection. onDoneClicked rebuilds
 * the number from the wheels and posts it; the success dialog then writes the goal into the cached
 * device binds and leaves the screen.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.doOnPreDraw
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.weigan.loopview.LoopView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Pedometer_Config
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.StepsActivity
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setCenterTextFont
import com.jalvifen.zenvafen3.utils.setOuterTextFont
import com.jalvifen.zenvafen3.utils.listenWheelScrollState
import com.jalvifen.zenvafen3.utils.setTextSizeDp
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MyLoopView
import java.lang.reflect.Field
import kotlin.math.ceil
import kotlin.math.pow

class StepsGoalFragment : BaseFragment() {

    /**
     * Filled in onViewCreated in left-to-right order, so position i matches stepDigits[i] and the
     * bit index used for wheel i in stepBits.
     */
    private val loopViews = ArrayList<MyLoopView>()
    // 每一位的步数数字
    private val stepDigits = ArrayList<Int>()
    /**
     * Taken from the arguments; if it is empty, the fragment removes itself before any views are
     * set up.
     */
    private var deviceSerial: String = ""
    // 各位LoopView选择状态的位标记，全部为0时完成按钮可以点击
    private var stepBits: Byte = 0

    /**
     * 完成按钮点击事件
     */
    private fun onDoneClicked(view: View) {
        // Returns early when releaseLock reports the click should be ignored, so none of the
        // following steps run.
        if (view.releaseLock()) return
        //先获取步数
        var index = 0
        // Reads the wheels again instead of trusting stepDigits, so the values sent are what is
        // shown at the moment of the click.
        for (loopView in loopViews) {
            stepDigits[index++] = loopView.selectedItem
        }

        // 追加数位求出步数
        var goalSteps = 0
        // Only used in the debug log, as the digits joined as text with leading zeros kept; for
        // digits [0,1,2,3,4,5] it is "012345" while goalSteps is 12345.
        var testSteps = ""
        val len = stepDigits.size
        for (n in 0 until len) {
            testSteps += stepDigits[n]
            // Gives each digit its place value from the left: with six digits, index 0 is
            // multiplied by 10^5 and index 5 by 10^0.
            goalSteps += stepDigits[n] * 10.0.pow((len - 1 - n).toDouble()).toInt()
        }

        //保存步数到服务器
        getBaseActivity()?.showProgressBar()
        // Sends only today's step task inside p_Config, keyed by the device serial.
        val saveContent = """{"Serialnumber":"$deviceSerial","p_Config":{"Task_steps_today":$goalSteps}}"""
        val call = ZenvafenApi.setPedometerConfig520.api.request(saveContent)
        RequestSender.enqueue(call, createFragmentProxy(object : ZenvafenApi.ResultCallback<String>() {
            // Any response whose code is not 200 counts as a failure, even when the request itself
            // completed.
            override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                return response?.code == 200
            }

            override fun onSuccess(call: ApiCall, response: ZenvafenApi.ApiResponse<String>?) {
                // An invalid response goes to the same failure path as a network error, so the
                // loading indicator is dismissed and the failed tip is shown.
                if (isValidResponse(response)) {
                    DebugLog.i("gyTest", "set goalSteps $goalSteps testSteps $testSteps")
                    getBaseActivity()?.dismissLoading()
                    getBaseActivity()
                        ?.showSimpleDialogTips(-1, R.string.operate_succeed, callback = object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                //保存数据到本地
                                val deviceBinds: List<Device_Bind>? =
                                    AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                                // Set only when a bind with this serial exists, so the config is
                                // written back only if something changed.
                                var dirty = false
                                deviceBinds?.forEach {
                                    if (it.Serialnumber == deviceSerial) {
                                        dirty = true
                                        // Replaces the whole Pedometer_Config with a new one that
                                        // holds only the new goal; binds whose Dev is null are
                                        // counted as matched but left unchanged.
                                        it.Dev?.let { device ->
                                            val config = Pedometer_Config()
                                            config.Task_steps_today = goalSteps
                                            device.Pedometer_Config = config
                                        }
                                    }
                                }
                                // The local save happens only after the user confirms the success
                                // dialog, not when the server replies.
                                if (dirty) {
                                    AppConfig.put(AppConfig.ConfigKey.deviceBinds, deviceBinds)
                                }
                                // Pops this fragment first, then tells the hosting StepsActivity
                                // the new goal so its display can update.
                                getAppActivity().onBackPressed()
                                (getAppActivity() as? StepsActivity)?.updateGoalSteps(deviceSerial, goalSteps)
                            }

                            // Closing the dialog does the same local save and navigation as
                            // confirming it, so the saved goal is never left out of the local
                            // cache.
                            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                onRightClick(dialog)
                            }
                        })
                } else {
                    handleFailure(call, null)
                }
            }

            // Covers both transport errors and responses rejected by isValidResponse; the base
            // handling runs first.
            override fun handleFailure(call: ApiCall, e: Throwable?) {
                super.handleFailure(call, e)
                // The dialog work is handed to Schedulers.execute rather than run inside the
                // callback.
                Schedulers.execute { onSaveFailed() }
            }

        }))
    }

    private fun onSaveFailed() {
        getBaseActivity()?.dismissLoading()
        getBaseActivity()?.showSimpleDialogTips(-1, R.string.operate_failed)
    }

    private fun onBackClicked(view: View) {
        getAppActivity().onBackPressed()
    }

    /**
     * Uses the same slide animations whatever transit and nextAnim say; only enter chooses between
     * them.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return AnimationUtils.loadAnimation(
            getAppActivity(),
            if (enter) R.anim.activity_enter_from_right else R.anim.activity_exit_to_left
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with a null parent, so layout params come from the layout's own root.
        return inflater.inflate(R.layout.fragment_steps_individual, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 保存当前选择的步数
        //获取追加后的步数
        var goalSteps = 0
        val len = stepDigits.size
        for (n in 0 until len) {
            // Uses the same digit-to-number rule as onDoneClicked, but from stepDigits, which the
            // selection callback updates.
            goalSteps += stepDigits[n] * 10.0.pow((len - 1 - n).toDouble()).toInt()
        }
        // Writes the goal back into the arguments so onViewCreated reads it again when the view is
        // rebuilt.
        arguments!!.putInt("Key_GoalSteps", goalSteps)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to an empty serial when the key is missing; that case leads to the early
        // removal below.
        deviceSerial = arguments!!.getString("Key_SelectedDevice", "")
        var goalSteps = arguments!!.getInt("Key_GoalSteps", 0)
        // Out-of-range goals are clamped: a negative value becomes 5000, and anything above 999999
        // is cut to 999999 so it fits in six digits.
        if (goalSteps < 0) goalSteps = 5000
        if (goalSteps > 999999) goalSteps = 999999

        // Uses commitAllowingStateLoss so the removal does not throw if the state has already been
        // saved.
        if (deviceSerial.isEmpty()) {
            // finish self
            getAppActivity().supportFragmentManager.beginTransaction().remove(this@StepsGoalFragment).commitAllowingStateLoss()
            return
        }

        val imageSize = AppContextHolder.DimenValues.marginSmall
        // 尝试从缓存获取已经处理过的返回按键图标
        val bitmapCache = BaseActivity.BitmapCache.helper
        // Checks only the normal icon and, if it is missing, decodes both the normal and pressed
        // icons scaled to imageSize, then caches them for later screens.
        if (bitmapCache.getBitmapByResId(R.drawable.back_normal) == null) {
            BitmapUtils.decodeResourceKeepAspect(
                getAppActivity().resources,
                R.drawable.back_normal,
                0,
                imageSize
            )?.let {
                bitmapCache.putBitmapByResId(R.drawable.back_normal, it)
            }
            BitmapUtils.decodeResourceKeepAspect(
                getAppActivity().resources,
                R.drawable.back_press,
                0,
                imageSize
            )?.let {
                bitmapCache.putBitmapByResId(R.drawable.back_press, it)
            }
        }
        // Builds a state drawable from the cached normal and pressed bitmaps for the return
        // button.
        view.findViewById<ImageButton>(R.id.btn_return)
            .setImageDrawable(
                BitmapUtils.buildStateDrawable(
                    BitmapDrawable(resources, bitmapCache.getBitmapByResId(R.drawable.back_normal)),
                    BitmapDrawable(resources, bitmapCache.getBitmapByResId(R.drawable.back_press))
                )
            )
        view.findViewById<ImageButton>(R.id.btn_return).setOnClickListener {
            onBackClicked(it)
        }

        // set divide drawable for container
        val container = view.findViewById<LinearLayout>(R.id.mStepsLoopViewContainer)
            .getParentGroup()!!.getParentGroup() as LinearLayoutCompat
        // Divider for the grandparent container of the wheel row: a rectangle in translucent
        // white, full width and shadowOffset high.
        val divideDrawable = GradientDrawable()
        divideDrawable.setColor(setColorAlpha(AppContextHolder.ColorValues.white, 0.3f))
        divideDrawable.setShape(GradientDrawable.RECTANGLE)
        divideDrawable.setSize(LinearLayoutCompat.LayoutParams.MATCH_PARENT, AppContextHolder.DimenValues.shadowOffset)
        container.setDividerDrawable(divideDrawable)

        // 初始化步数显示
        val parentLayout = view.findViewById<LinearLayout>(R.id.mStepsLoopViewContainer)
        val params = parentLayout.layoutParams
        val count = parentLayout.childCount
        // Splits the goal into one digit per wheel, most significant first; with six wheels, 8000
        // gives [0,0,8,0,0,0].
        for (p in count - 1 downTo 0) {
            stepDigits.add((goalSteps / 10.0.pow(p.toDouble()).toInt()) % 10)
        }
        // ===>动态计算宽度
        val data = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        // 1.获取屏幕的绝对宽度
        val screenWidth = DisplayUtils.getScreenWidthMetrics(parentLayout.context, true)
        // 2.屏幕宽度 减去Container的左Padding和右Padding
        val totalWidth = screenWidth - parentLayout.getParentGroup()!!.getParentGroup()!!.paddingLeft * 2
        // 3.屏幕宽度 减去一个数字的占位
        var spaceTextWidth = 0f
        // 创建步数选择
        for (idx in 0 until count) {
            val loopView: MyLoopView = parentLayout.getChildAt(idx) as MyLoopView
            if (idx == 0) {
                loopView.doOnPreDraw {
                    // Reads the private selected-row line positions from LoopView by reflection
                    // once the first wheel is laid out, so the overlay lines match them.
                    val fd: Field = JavaReflectUtils.getField(LoopView::class.java, "firstLineY")
                    val firstLineY: Int = fd.getInt(loopView)
                    val secondLineYField: Field = JavaReflectUtils.getField(LoopView::class.java, "secondLineY")
                    val secondLineY: Int = secondLineYField.getInt(loopView)
                    // 分割线对齐到LoopView选中行的上下边界
                    view.findViewById<View>(R.id.line_divider_top)?.let {
                        (it.layoutParams as ViewGroup.MarginLayoutParams).topMargin = firstLineY
                        view.findViewById<View>(R.id.line_divider_bottom).let {
                            (it.layoutParams as ViewGroup.MarginLayoutParams).topMargin = secondLineY
                        }
                        // The margins are changed in place, so both divider views must request
                        // layout for the change to show.
                        it.requestLayout()
                        view.findViewById<View>(R.id.line_divider_bottom).requestLayout()
                    }
                }
            }
            // loop view theme
            loopView.setCenterTextColor(0xFFE3E3E3.toInt())
            loopView.setOuterTextColor(setColorAlpha(0xFFE3E3E3.toInt(), 0.6f))
            loopView.setDividerColor(0xFFE3E3E3.toInt())
            // Shows seven rows at a time, with the selected digit in the middle.
            loopView.setItemsVisibleCount(7)
            val fontSize = AppContextHolder.DimenValues.radiusMedium
            loopView.setTextSizeDp(fontSize.toFloat())
            loopView.setCenterTextFont()
            loopView.setOuterTextFont()

            val items = ArrayList<String>()
            items.addAll(data)
            loopView.setItems(items)
            // Starts each wheel on its digit of the saved goal.
            loopView.setInitPosition(stepDigits[idx])
            // Measures a single digit only once, for the first wheel; all wheels share the same
            // font and size.
            if (spaceTextWidth == 0f) {
                Paint().run {
                    this.isAntiAlias = true
                    this.textSize = fontSize.toFloat()
                    this.typeface =
                        Typeface.createFromAsset(loopView.context.assets, AppContextHolder.FontNames.mediumFont)
                    // Uses the width of "8" plus 5% as the room taken by one digit when the row
                    // width is worked out.
                    spaceTextWidth = this.measureText("8") * 1.05f
                }
            }

            // Records each wheel's selection state as its own bit in stepBits; the done button is
            // enabled only while every bit is 0.
            loopView.listenWheelScrollState { sel ->
                stepBits = ExpandProtocol_582.changeBitValue(stepBits, idx, if (sel) 0 else 1)
                // When all wheels are settled, copies their current values into stepDigits, so
                // onSaveInstanceState saves what is shown.
                if (stepBits.toInt() == 0) {
                    // UI显示可以点击
                    for ((pos, lp) in loopViews.withIndex()) {
                        // pos from withIndex matches the stepDigits index, because loopViews and
                        // stepDigits are filled in the same order.
                        stepDigits[pos] = lp.selectedItem
                    }
                    view.findViewById<Button>(R.id.btn_done).let {
                        if (!it.isEnabled) {
                            it.isEnabled = true
                            it.createStateDrawableFromRes(
                                R.drawable.button_bg_common_selector,
                                R.drawable.button_bg_common_selector_enable
                            )
                        }
                    }
                } else {
                    // UI显示不可以点击
                    view.findViewById<Button>(R.id.btn_done).let {
                        // Checks isEnabled before changing it, so the background is reset only
                        // when the state actually flips.
                        if (it.isEnabled) {
                            it.isEnabled = false
                            it.setBackgroundResource(R.drawable.button_bg_common_selector_disable)
                        }
                    }
                }
            }

            loopViews.add(loopView)
        }

        // Widens the row by one column's share: with totalWidth 1000, spaceTextWidth 50 and six
        // wheels, (950 / 5) × 6 = 1140, rounded up.
        val loopViewWidth = ceil(((totalWidth - spaceTextWidth) / (count - 1) * count)).toInt()
        params.width = loopViewWidth
        parentLayout.setLayoutParams(params)

        // The listener is attached only after the wheels and callbacks are set up, so a click
        // always finds every wheel in loopViews.
        view.findViewById<Button>(R.id.btn_done).setOnClickListener {
            onDoneClicked(it)
        }
    }
}
