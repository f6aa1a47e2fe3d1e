/*
 * Drives a screen for a device's music time limit: a Wi-Fi-only or any-network choice, an
 * unlimited option, hour and minute wheels, and an on/off switch in the toolbar. On create it
 * loads the cached device bind into musicConfig, paints the views, then fetches the device detail
 * and repaints from the server copy. Every user action edits the shared musicConfig first and then
 * calls applyConfigToViews to repaint from it. The Done button and the switch both go through
 * saveMusicConfig. On success the saved config is written back to the cached binds; if the switch
 * change fails it is rolled back.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.kyleduo.switchbutton.SwitchButton
import com.weigan.loopview.LoopView
import com.weigan.loopview.OnItemSelectedListener
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.MusicConfig
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.listenWheelScrollState
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setCenterTextFont
import com.jalvifen.zenvafen3.utils.setLeftPadding
import com.jalvifen.zenvafen3.utils.setOuterTextFont
import com.jalvifen.zenvafen3.utils.setRightPadding
import com.jalvifen.zenvafen3.utils.setTextSizeDp
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MyLoopView
import kotlin.jvm.internal.Ref

class MusicLimitActivity : BaseActivity() {

    /**
     * Holds one bit per wheel: the hour wheel is index 0 and the minute wheel is index 1. It is 0
     * only when both wheels are still; if both spin it is 3.
     */
    var wheelScrollState: Byte = 0
    /**
     * The working copy of the settings that every screen action edits. saveMusicConfig sends it to
     * the server as JSON and, after a valid response, stores it in the cached binds.
     */
    val musicConfig = MusicConfig()
    private val hourItems: MutableList<String> = mutableListOf()
    private val minuteItems: MutableList<String> = mutableListOf()
    var switchButton: SwitchButton? = null
    /**
     * Starts as true so that wheel touches are ignored until requestDeviceConfig gets a response
     * or fails. Both of those paths set it to false.
     */
    var requesting = true
    var devBind:Device_Bind? = null
    /**
     * The last limit in minutes read from a saved or server config, 120 until one is read.
     * saveMusicConfig restores it when the switch turns the feature off while the limit is 0.
     */
    var lastLimitMinute = 120

    /**
     * While the feature is disabled, touches at or below the threshold are dropped, so only the
     * toolbar area (and its switch) reacts. The threshold is the contentWidth dimension plus the
     * value from ImmersionBar.getStatusBarHeight(this). A null event counts as y 0 and is passed on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if(!musicConfig.getIsEnable() && (ev?.rawY?:0F).toInt() >= AppContextHolder.ToolbarDimens.contentWidth + ImmersionBar.getStatusBarHeight(this)){
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Builds the screen, and finishes at once when there is no current device bind. The wheels get
     * their start positions from the cached config; requestDeviceConfig then refreshes them from
     * the server.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_music_limit)
        setupToolbar()
        
        devBind = AppConfig.getCurrentDeviceBind()
        if (devBind == null) {
            finish()
            return
        }

        //===init 倒计时选择器
        val padZero = DisplayUtils.getScreenWidthMetrics(this, true) - findViewById<FrameLayout>(R.id.fl_always).paddingLeft *2
        val groupHour = findViewById<MyLoopView>(R.id.loopView_hour).getParentGroup()!!
        // Splits the usable width into quarters so the labels sit at one and three quarters. For
        // example, padZero 1000 and paddingRight 200 give halfWidth 200, so the labels are
        // indented by about 200 and 600 pixels, plus 0.88 times the text size.
        val halfWidth =  (padZero - groupHour.paddingRight)/4
        findViewById<TextView>(R.id.tv_hours).setLeftPadding((findViewById<TextView>(R.id.tv_hours).textSize * 0.88F).toInt() + halfWidth)
        findViewById<TextView>(R.id.tv_min).setLeftPadding(halfWidth * 3 + (findViewById<TextView>(R.id.tv_hours).textSize * 0.88F).toInt())

        hourItems.clear()
        for (i in 0 until 24) {hourItems.add("$i")}
        minuteItems.clear()
        for (i in 0 until 60) {minuteItems.add("$i")}

        //将分割线对齐到项高度
        OneShotPreDrawListener.add(findViewById<MyLoopView>(R.id.loopView_hour), DividerAlignRunnable(
            findViewById<MyLoopView>(R.id.loopView_hour), this)
        )

        // The radiusMedium dimension is reused as the wheel text size in dp. A fifth of it is used
        // as the labels' top padding.
        val textSizeDp = AppContextHolder.ToolbarDimens.radiusMedium
        val verticalPad = textSizeDp/5
        findViewById<TextView>(R.id.tv_hours).setVerticalPadding(verticalPad, 0)
        findViewById<TextView>(R.id.tv_min).setVerticalPadding(verticalPad, 0)
        findViewById<MyLoopView>(R.id.loopView_hour).apply{
            this.setItemsVisibleCount(7)
            this.setCenterTextFont()
            this.setOuterTextFont()
            this.setTextSizeDp(textSizeDp.toFloat())
            this.setOuterTextColor(ContextCompat.getColor(thisActivity, R.color.c93337A))
            this.setItems(hourItems)
            this.setCenterTextColor(-0x1)
            this.setDividerColor(Color.WHITE)
            this.setDividerColor(Color.TRANSPARENT)
        }

        findViewById<MyLoopView>(R.id.loopView_min).apply{
            this.expandTouchArea(0, 0, this@MusicLimitActivity.findViewById<MyLoopView>(R.id.loopView_hour).getParentGroup()!!.paddingRight, 0)
            this.setItemsVisibleCount(7)
            this.setCenterTextFont()
            this.setOuterTextFont()
            this.setTextSizeDp(textSizeDp.toFloat())
            this.setOuterTextColor(ContextCompat.getColor(thisActivity, R.color.c93337A))
            this.setItems(minuteItems)
            this.setCenterTextColor(-0x1)
            this.setDividerColor(Color.TRANSPARENT)
        }


        // Each of the three option rows handles its own clicks through onOptionClick.
        for (layout in arrayOf(findViewById<FrameLayout>(R.id.fl_always),
            findViewById<FrameLayout>(R.id.fl_play_wifi_only),
            findViewById<FrameLayout>(R.id.fl_play_all_network))) {
            layout.isClickable = true
            layout.isEnabled = true
            layout.setOnClickListener(::onOptionClick)
        }

        // Both wheels share one selection listener. The listener ignores the index it receives,
        // because onWheelSelected reads both wheels again.
        val wheelListener = OnItemSelectedListener{onWheelSelected(it)}
        findViewById<MyLoopView>(R.id.loopView_hour).setListener(wheelListener)
        findViewById<MyLoopView>(R.id.loopView_min).setListener(wheelListener)

        listOf(R.id.loopView_hour, R.id.loopView_min)
            .map { findViewById<MyLoopView>(it) }
            .forEachIndexed { wheelIndex, wheel ->
                wheel.setTag(R.id.tagWheelIndex, wheelIndex)
                // Each wheel stores its own index in a tag and reports touch starts and stops
                // here. The Done button is greyed out while any wheel moves. Once both stop, it is
                // enabled again only if the picked total is not 0 minutes.
                wheel.listenWheelScrollState(false){isStopped ->
                    if(requesting) return@listenWheelScrollState
                    // one bit per wheel, set while that wheel is still moving
                    wheelScrollState = ExpandProtocol_582.changeBitValue(wheelScrollState, wheelIndex, if (!isStopped) 1 else 0)
                    LogUtil.i("gyTest", "wheelScrollState $wheelScrollState")
                    if(wheelScrollState > 0){
                        if(findViewById<Button>(R.id.btn_done).isEnabled) {
                            findViewById<Button>(R.id.btn_done).setEnabled(false)
                            findViewById<Button>(R.id.btn_done).setBackgroundResource(R.drawable.btn_rounded_light_grey)
                        }
                    }else{
                        // For example, hour 1 and minute 45 give 105 minutes. When both wheels
                        // rest on 0 the total is 0, and the button stays disabled.
                        val minute = findViewById<MyLoopView>(R.id.loopView_hour).getSelectedItem() * 60 + findViewById<MyLoopView>(R.id.loopView_min).getSelectedItem()
                        if(!findViewById<Button>(R.id.btn_done).isEnabled && minute != 0) {
                            findViewById<Button>(R.id.btn_done).setEnabled(true)
                            findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(
                                R.drawable.btn_rounded_main_color_pressed,
                                R.drawable.btn_rounded_main_color
                            )
                        }
                    }
                }
            }

        findViewById<Button>(R.id.btn_done).setOnClickListener { it: View ->
            onDoneClick(it)
        }

        // Copies the cached music config field by field, so musicConfig stays its own object and
        // never shares an instance with devBind.
        devBind?.run{
            this.Dev?.run {
                this.Music_Config?.run{
                    lastLimitMinute = this.getLimit_Music_Minute()
                    musicConfig.setLimit_Music_Minute(this.getLimit_Music_Minute())
                    musicConfig.setLimit_Music_Volume(this.getLimit_Music_Volume())
                    musicConfig.setOnlyWifiModel(this.getOnlyWifiModel())
                    musicConfig.setIsEnable(this.getIsEnable())
                }
            }
        }

        applyConfigToViews()
        // Sets the wheels' start positions from the limit. 120 minutes gives hour 2 and minute 0.
        // An unlimited value of -1 gives hour 0 and minute -1.
        findViewById<MyLoopView>(R.id.loopView_hour).setInitPosition(musicConfig.getLimit_Music_Minute()/60)
        findViewById<MyLoopView>(R.id.loopView_min).setInitPosition(musicConfig.getLimit_Music_Minute()%60)

        requestDeviceConfig(devBind!!.Serialnumber)

       // hintShown lives in the companion object, so the tips dialog appears once per process
       // until setHintShown(false) resets the flag.
       if(!hintShown){
           hintShown = true
           showSimpleDialog(-1, R.string.music_limit_tips_hint)
       }
    }
    /**
     * Hides every existing child of the toolbar's right-hand area and puts an inflated
     * SwitchButton there. If the layout does not inflate to a SwitchButton, switchButton stays
     * null.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.music_limit)
        rightLayout?.let { layout ->
            layout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layout.visibility = View.VISIBLE
            for (i in 0 until layout.childCount) {
                layout.getChildAt(i).visibility = View.GONE
            }

            switchButton = View.inflate(thisActivity, R.layout.custom_switch_button, null)?.let {  view: View ->
                if (view is SwitchButton) {
                    view.apply {
                        isChecked = true
                        setRightPadding(thisActivity.resources.getDimensionPixelOffset(R.dimen.toolbarSwitchRightPadding))
                        setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                            onSwitchChanged(buttonView, isChecked)
                        }
                    }
                } else null
            }

            layout.addView(switchButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Switches between the unlimited option and a 120-minute limit, or sets the network mode. For
     * a network choice, Done is enabled only when the current limit is not 0; an unlimited -1
     * counts as not 0.
     */
    private fun onOptionClick(v: View) {
        when (v.id) {
            R.id.fl_always -> {
                //无限制
                if(musicConfig.getLimit_Music_Minute() >= 0){
                    // The limit in use before unlimited was chosen is kept in the view's tag.
                    v.tag = musicConfig.getLimit_Music_Minute()
                    setLimitMinute(-1, false)
                }else{
                    setLimitMinute(120, false)
                }
            }
            R.id.fl_play_wifi_only -> {
                // Wi-Fi Only
                musicConfig.setOnlyWifiModel(1)
                findViewById<FrameLayout>(R.id.fl_play_wifi_only).setOptionSelected(true)
                findViewById<FrameLayout>(R.id.fl_play_all_network).setOptionSelected(false)
                if(musicConfig.getLimit_Music_Minute() != 0) {
                    if (!findViewById<Button>(R.id.btn_done).isEnabled) {
                        findViewById<Button>(R.id.btn_done).setEnabled(true)
                        findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(
                            R.drawable.btn_rounded_main_color_pressed,
                            R.drawable.btn_rounded_main_color
                        )
                    }
                }else{
                    if(findViewById<Button>(R.id.btn_done).isEnabled) {
                        findViewById<Button>(R.id.btn_done).setEnabled(false)
                        findViewById<Button>(R.id.btn_done).setBackgroundResource(R.drawable.btn_rounded_light_grey)
                    }
                }
            }
            R.id.fl_play_all_network -> {
                // All Network
                musicConfig.setOnlyWifiModel(0)
                findViewById<FrameLayout>(R.id.fl_play_wifi_only).setOptionSelected(false)
                findViewById<FrameLayout>(R.id.fl_play_all_network).setOptionSelected(true)
                if(musicConfig.getLimit_Music_Minute() != 0) {
                    if (!findViewById<Button>(R.id.btn_done).isEnabled) {
                        findViewById<Button>(R.id.btn_done).setEnabled(true)
                        findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(
                            R.drawable.btn_rounded_main_color_pressed,
                            R.drawable.btn_rounded_main_color
                        )
                    }
                } else{
                    if(findViewById<Button>(R.id.btn_done).isEnabled) {
                        findViewById<Button>(R.id.btn_done).setEnabled(false)
                        findViewById<Button>(R.id.btn_done).setBackgroundResource(R.drawable.btn_rounded_light_grey)
                    }
                }
            }
        }

    }

    /**
     * Acts only after both wheels have stopped, so a spinning wheel never commits a half-chosen
     * value. If the limit was unlimited, that option is cleared before the wheel total replaces
     * it.
     */
    private fun onWheelSelected(index: Int) {
        if(wheelScrollState == 0.toByte()) {
            if(musicConfig.getLimit_Music_Minute() < 0) {
                findViewById<FrameLayout>(R.id.fl_always).setOptionSelected(false)
            }
            val limitMinute = findViewById<MyLoopView>(R.id.loopView_hour).getSelectedItem()*60 + findViewById<MyLoopView>(R.id.loopView_min).getSelectedItem()
            setLimitMinute(limitMinute, false)
        }
    }

    /**
     * Returns false when confirmation is needed. With selectedByWheel true, -1 or any value above
     * 120 opens a yes/no dialog, and TimeLimitDialogListener applies the answer later. Otherwise
     * the minute is stored, the Done button follows whether it is non-zero, and the views are
     * repainted.
     */
    private fun setLimitMinute(minute:Int, selectedByWheel:Boolean):Boolean{
        if(selectedByWheel && (minute == -1 || minute > 120)){
            //选择大于2小时或无限制的时候，弹窗确认
            showSimpleTwoButtonsDialog(R.string.dialog_message_prompt, R.string.music_limit_tips, R.string.yes, R.string.no,
                TimeLimitDialogListener(minute, this)
            )
            return false
        }else{
            musicConfig.setLimit_Music_Minute(minute)
            if(minute != 0) {
                if (!findViewById<Button>(R.id.btn_done).isEnabled) {
                    findViewById<Button>(R.id.btn_done).setEnabled(true)
                    findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(
                        R.drawable.btn_rounded_main_color_pressed,
                        R.drawable.btn_rounded_main_color
                    )
                }
            }else{
                if(findViewById<Button>(R.id.btn_done).isEnabled) {
                    findViewById<Button>(R.id.btn_done).setEnabled(false)
                    findViewById<Button>(R.id.btn_done).setBackgroundResource(R.drawable.btn_rounded_light_grey)
                }
            }

            applyConfigToViews()
        }
        return true
    }

    /**
     * A switch toggle is sent straight to the server as an enable change. It is skipped when
     * buttonView.releaseLock(1000) returns true.
     */
    private fun onSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        //点击总开关
        if(buttonView.releaseLock(1000)) return
        saveMusicConfig(true, isChecked)
    }

    /**
     * When v.tryLock() returns true, nothing happens. An unlimited value or a limit above 120
     * minutes must be confirmed through the dialog's right button before saving. Any other limit
     * is saved at once, leaving isEnable as it is.
     */
    private fun onDoneClick(v: View) {
        if(v.tryLock()) return

        val limitMinute = musicConfig.getLimit_Music_Minute()
        if (limitMinute == -1 || limitMinute > 120) {
            showSimpleTwoButtonsDialog(R.string.dialog_message_prompt, R.string.music_limit_tips, R.string.yes, R.string.no,
                object: ZenvafenStyleDialog.DialogCallback(){
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        super.onLeftClick(dialog)
                    }
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        saveMusicConfig(false, false)
                    }
                }
            )
        } else {
            saveMusicConfig(false, false)
        }
    }

    /**
     * Repaints the whole screen from musicConfig. A network mode other than 0 or 1 leaves both
     * network options unchanged. A negative limit selects the unlimited option and leaves the
     * wheels where they are. Otherwise the limit moves the wheels; for example, 150 gives hour 2
     * and minute 30.
     */
    private fun applyConfigToViews() {
        when (musicConfig.getOnlyWifiModel()) {
            0 -> { // All Network
                findViewById<FrameLayout>(R.id.fl_play_wifi_only).setOptionSelected(false)
                findViewById<FrameLayout>(R.id.fl_play_all_network).setOptionSelected(true)
            }
            1 -> { // Wi-Fi Only
                findViewById<FrameLayout>(R.id.fl_play_wifi_only).setOptionSelected(true)
                findViewById<FrameLayout>(R.id.fl_play_all_network).setOptionSelected(false)
            }
        }

        //无限制
        if(musicConfig.getLimit_Music_Minute() < 0){
            findViewById<FrameLayout>(R.id.fl_always).setOptionSelected(true)
        }else{
            findViewById<FrameLayout>(R.id.fl_always).setOptionSelected(false)
            val hour = musicConfig.getLimit_Music_Minute()/60
            val minute = musicConfig.getLimit_Music_Minute()%60
            findViewById<MyLoopView>(R.id.loopView_hour).setCurrentPosition(hour)
            findViewById<MyLoopView>(R.id.loopView_min).setCurrentPosition(minute)
        }
        updateEnabledState()

        // Brings the toolbar switch in line with isEnable, for example after a server refresh or a
        // rollback.
        switchButton?.setCheckedImmediatelyNoEvent(musicConfig.getIsEnable())
    }

    /**
     * Relies on the row layout: child 0 must be the TextView and child 1 the CheckBox, or the
     * casts throw. An unselected box is drawn at 30% alpha only while the feature is enabled.
     */
    private fun ViewGroup.setOptionSelected( selected: Boolean) {
        val tvOption = getChildAt(0) as TextView
        tvOption.setTextColor(if (selected) {
            AppContextHolder.ColorValues.white
        } else {
            AppContextHolder.ColorValues.translucentBlack
        })

        val cbOption = getChildAt(1) as CheckBox
        cbOption.isChecked = selected
        cbOption.alpha = if(!selected && musicConfig.getIsEnable()) 0.3F else 1.0F
    }

    /**
     * Dims dividers, labels, wheels and option rows to 30% alpha when the feature is off. When the
     * feature is on, the Done button gets its pressed-state drawable again only if it is enabled
     * and its background is a GradientDrawable. When off, the button is always grey, whether or
     * not it is enabled.
     */
    private fun updateEnabledState() {
        val enabledColor = if(musicConfig.getIsEnable()) Color.WHITE else setColorAlpha(Color.WHITE, 0.3F)
        findViewById<View>(R.id.line_divider_1).setBackgroundColor(enabledColor)
        findViewById<View>(R.id.line_divider_2).setBackgroundColor(enabledColor)
        findViewById<View>(R.id.line_divider_3).setBackgroundColor(enabledColor)
        findViewById<View>(R.id.line_divider_4).setBackgroundColor(enabledColor)
        findViewById<View>(R.id.line_divider_5).setBackgroundColor(enabledColor)
        findViewById<View>(R.id.line_divider_6).setBackgroundColor(enabledColor)
        findViewById<View>(R.id.line_divider_top).setBackgroundColor(enabledColor)
        findViewById<View>(R.id.line_divider_bottom).setBackgroundColor(enabledColor)
        findViewById<TextView>(R.id.tv_daily_time).setTextColor(enabledColor)
        findViewById<TextView>(R.id.tv_tips_music_limit).setTextColor(enabledColor)
        findViewById<TextView>(R.id.tv_roaming).setTextColor(enabledColor)
        findViewById<TextView>(R.id.tv_hours).setTextColor(enabledColor)
        findViewById<TextView>(R.id.tv_min).setTextColor(enabledColor)
        val alpha = if(musicConfig.getIsEnable()) 1F else 0.3F
        findViewById<FrameLayout>(R.id.fl_always).alpha = alpha
        findViewById<MyLoopView>(R.id.loopView_hour).alpha = alpha
        findViewById<MyLoopView>(R.id.loopView_min).alpha = alpha
        findViewById<FrameLayout>(R.id.fl_play_wifi_only).alpha = alpha
        findViewById<FrameLayout>(R.id.fl_play_all_network).alpha = alpha
        if(musicConfig.getIsEnable()) {
            if(findViewById<Button>(R.id.btn_done).isEnabled && findViewById<Button>(R.id.btn_done).background is GradientDrawable) {
                findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(
                    R.drawable.btn_rounded_main_color_pressed,
                    R.drawable.btn_rounded_main_color
                )
            }
        }else{
            findViewById<Button>(R.id.btn_done).setBackgroundResource(R.drawable.btn_rounded_light_grey)
        }
    }

    /**
     * changeEnable marks a save from the switch. For such a save, isEnable is changed before
     * sending and set back to !enable if the request fails or the reply is invalid. A save from
     * Done sends musicConfig unchanged.
     */
    private fun saveMusicConfig(changeEnable:Boolean, enable:Boolean){
        val isNeedResetMin = Ref.BooleanRef()
        if(changeEnable){
            musicConfig.setIsEnable(enable)
            // Turning the feature off with a 0 limit sends lastLimitMinute in its place; for
            // example, 0 with a last value of 90 sends 90. isNeedResetMin records this so a
            // failure can put the 0 back.
            if(!enable && musicConfig.getLimit_Music_Minute() == 0){
               isNeedResetMin.element = true
                musicConfig.setLimit_Music_Minute(lastLimitMinute)
            }
        }
        // The body is a JSON object holding the serial number and the whole musicConfig serialized
        // by Gson.
        val body = """{"Serialnumber":"${devBind!!.Serialnumber}","music_Config":${Gson().toJson(musicConfig)}}"""
        
        accessDeviceWithUserPermissionCheck(false,
            call = ZenvafenApi.setMusicConfig520.api.request(body),
            callback = createActivityProxy(this, object : ZenvafenApi.ResultCallback<String>(){
                override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                    // Success also requires the reply data to equal one fixed text. Any other text
                    // takes the same rollback path as a failed request.
                    return super.isValidResponse(response) && response!!.data == "命令提交成功"
                }

                override fun handleFailure(call: ApiCall?, throwable: Throwable?) {
                    super.handleFailure(call, throwable)
                    // Rollback and the error dialog touch views, so they are posted to the main
                    // executor.
                    ThreadPools.mainExecutor.execute {
                        if (changeEnable) {
                            musicConfig.setIsEnable(!enable)
                            if (isNeedResetMin.element) {
                               musicConfig.setLimit_Music_Minute(0)
                            }
                            switchButton?.setCheckedImmediatelyNoEvent(!enable)
                        }
                        showSimpleDialog(-1, R.string.network_error)
                    }
                }

                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                    dismissLoading()
                    if (isValidResponse(response)) {
                        // After a valid reply, the saved config goes into the current bind and
                        // into the entry of the stored bind list with the same serial number. The
                        // list is written back only if such an entry exists.
                        devBind!!.Dev?.Music_Config = musicConfig
                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, devBind)
                        var isExists = false
                        AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.run{
                            val searchSerialnumber = devBind!!.Serialnumber
                            for (bind in this){
                                if(bind.Serialnumber == searchSerialnumber){
                                    bind.Dev?.Music_Config = musicConfig
                                    isExists = true
                                    break
                                }
                            }
                            if(isExists) {
                                AppConfig.put(AppConfig.ConfigKey.deviceBinds, this)
                            }
                        }
                        applyConfigToViews()

                        // ConfirmDialogListener closes the screen after a save from Done, but not
                        // after a save from the switch.
                        showSimpleDialog(-1, R.string.music_limit_tips_set_success, callback = ConfirmDialogListener(changeEnable, this@MusicLimitActivity))
                    } else {
                        if (changeEnable) {
                            musicConfig.setIsEnable(!enable)
                            if (isNeedResetMin.element) {
                               musicConfig.setLimit_Music_Minute(0)
                            }
                            switchButton?.setCheckedImmediatelyNoEvent(!enable)
                        }
                        showSimpleDialog(-1, R.string.network_error)
                    }
                }
            })
        )
    }

    /**
     * Asks the settings screen to refresh its function list, if an instance of it exists, so that
     * it shows the new music setting.
     */
    override fun onDestroy() {
        SettingsActivity.getInstance()?.refreshFunctionAdapters(true, R.string.settings)
        super.onDestroy()
    }

    /**
     * Fetches the device detail and, when it holds a music config, replaces the cached values and
     * repaints. requesting is cleared on both success and failure, which turns wheel touch
     * handling back on. The fetched device also replaces devBind.Dev and is saved as the current
     * bind, even when it has no music config.
     */
    private fun requestDeviceConfig(serialnumber:String){

        showDefaultProgressBar()
        
        RequestSender.send(
            ZenvafenApi.getDeviceDetail.api.request("""{"SerialNumber":"$serialnumber"}"""),
            createActivityProxy(this, object : ZenvafenApi.ResultCallback<Device?>(){
                override fun handleFailure(call: ApiCall?, throwable: Throwable?) {
                    super.handleFailure(call, throwable)
                    requesting = false
                    ThreadPools.mainExecutor.execute {
                        dismissLoading()
                    }
                }
                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Device?>?) {
                    requesting = false
                    dismissLoading()
                    response?.data?.run{
                        this.refreshUpdateTime()
                        devBind!!.Dev = this
                        this.Music_Config?.run{
                            this@MusicLimitActivity.lastLimitMinute = this.getLimit_Music_Minute()
                            musicConfig.setLimit_Music_Minute(this.getLimit_Music_Minute())
                            musicConfig.setLimit_Music_Volume(this.getLimit_Music_Volume())
                            musicConfig.setOnlyWifiModel(this.getOnlyWifiModel())
                            musicConfig.setIsEnable(this.getIsEnable())
                            applyConfigToViews()
                        }
                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, devBind!!)
                    }
                }
            })
        )
    }

    companion object {
        private var hintShown = false

        fun setHintShown(newValue:Boolean) {
            hintShown = newValue
        }
    }

    /**
     * Both closing the dialog and pressing its right button finish the activity, but only when the
     * save did not come from the switch.
     */
    class ConfirmDialogListener(private val changeEnable:Boolean,
                                private val activity: MusicLimitActivity): ZenvafenStyleDialog.DialogCallback(){
        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
            onRightClick(dialog)
        }
        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
            super.onRightClick(dialog)
            if (!changeEnable) {
                activity.finish()
            }
        }
    }
    /**
     * Applies the answer to the over-limit prompt. The left button clamps a value above 120 to 120
     * and moves the wheels to 2 h 0 min. An unlimited -1 is left as it was. The right button
     * accepts the value, turns Done on and repaints.
     */
    class TimeLimitDialogListener(private val minute:Int,
                                  private val activity: MusicLimitActivity): ZenvafenStyleDialog.DialogCallback(){
        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
            super.onLeftClick(dialog)
            if(minute > 120) {
                activity.musicConfig.setLimit_Music_Minute(120)
                activity.findViewById<MyLoopView>(R.id.loopView_hour).setCurrentPosition(2)
                activity.findViewById<MyLoopView>(R.id.loopView_min).setCurrentPosition(0)
            }
        }
        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
            super.onRightClick(dialog)
            activity.musicConfig.setLimit_Music_Minute(minute)
            if(!activity.findViewById<Button>(R.id.btn_done).isEnabled) {
                activity.findViewById<Button>(R.id.btn_done).setEnabled(true)
                activity.findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(
                    R.drawable.btn_rounded_main_color_pressed,
                    R.drawable.btn_rounded_main_color
                )
            }
            activity.applyConfigToViews()
        }
    }
    /**
     * Reads the private firstLineY and secondLineY fields of LoopView by reflection, and uses them
     * as top margins for the top and bottom divider views. This makes the screen's own lines cover
     * the wheel's selection band.
     */
    class DividerAlignRunnable(private val loopView: View, private val activity: MusicLimitActivity): Runnable{
        override fun run() {
            val firstLineY =JavaReflectUtils.getField(LoopView::class.java, "firstLineY").getInt(loopView)
            val secondLineY = JavaReflectUtils.getField(LoopView::class.java, "secondLineY").getInt(loopView)

            // If the top divider is not in the layout, no margins are changed.
            if(activity.findViewById<View>(R.id.line_divider_top) != null) {
                val layoutParams1 = activity.findViewById<View>(R.id.line_divider_top).layoutParams as ViewGroup.MarginLayoutParams
                layoutParams1.topMargin = firstLineY

                val layoutParams2 = activity.findViewById<View>(R.id.line_divider_bottom).layoutParams as ViewGroup.MarginLayoutParams
                layoutParams2.topMargin = secondLineY

                activity.findViewById<View>(R.id.line_divider_top).requestLayout()
                activity.findViewById<View>(R.id.line_divider_bottom).requestLayout()
            }
        }

    }
}
