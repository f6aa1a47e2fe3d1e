/*
 * Lets the user set, change or clear a four-digit touch password for one device, whose serial
 * number comes in the intent. Four pin text views take digits from a digital keyboard dialog
 * fragment. handleKey fills or clears a cell and moves a blinking cursor view through moveCursor.
 * A single text watcher tracks filled cells in the inputState bitmask and enables the done and
 * delete buttons only when all four are set. The device is first read from AppConfig and then
 * reloaded from the server, after which applyDevice fills cells and buttons and isInit is cleared;
 * changePassword sends the new or empty password and on success writes it back to the cached
 * current device before closing.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.dao.TSessionManager
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.ui.fragments.DigitalKeyboardDialogFragment
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.findFocusableView
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.utils.within
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.json.JSONObject

class DeviceLockScreenActivity : BaseActivity() {
    /**
     * True when the loaded device already has a stored password. It decides whether the delete
     * button is shown and whether it is enabled or disabled together with the done button.
     */
    private var hasTouchPassword = false
    private var device: Device? = null
    /**
     * Read from the intent. When true the screen is part of the device-selection flow, so
     * loadDeviceBinds fetches the whole bind list and closeScreen notifies BindDeviceActivity
     * instead of opening SettingsActivity.
     */
    private var isWillSelectedDevice = false
    private var isFirstDevBindByAdmin = false
    private var isNeedSync = false
    private var digitalKeyboardFragment: DigitalKeyboardDialogFragment? = null
    /**
     * Holds one bit per pin cell, updated by the text watcher from the cell's tag index. Only the
     * value 15 counts as all four cells filled; any state with an empty cell, such as 11, keeps
     * done disabled.
     */
    private var inputState: Byte = 0 // 14 --> 1110 , 13 --> 1101, 11 --> 1011 , 7 --> 0111, 15 --> 1111
    /**
     * Filled in loadViewAndDataAfterOnCreate from the four children of container_pin. The touch,
     * key and cursor code expects all four to be set, hence the !! at each use.
     */
    private val pinTextViews = arrayOfNulls<TextView>(4)

    /**
     * Runs the cursor blink loop. Message code 1 marks its runnables so that moveCursor can cancel
     * them.
     */
    private val handler = LifecycleTaskHandler(Looper.getMainLooper())
    /**
     * Stays true until the device load finishes, so the watcher does not toggle buttons while
     * cells are filled from stored data.
     */
    private var isInit = true

    /**
     * Hides the digital keyboard instead of a system input, and only while its fragment has not
     * been destroyed.
     */
    override fun hideInputMethod(view: View?, flag: Int, resultData: ResultReceiver?) {
        digitalKeyboardFragment?.let { fragment ->
            if (!fragment.isFragmentDestroyed) {
                fragment.hideKeyboard()
            }
        }
    }

    /**
     * Re-adds a destroyed keyboard fragment with showNow after restoring its flags; a live
     * fragment is simply shown if it is currently hidden.
     */
    fun showKeyboardIfNeeded(forceRestore: Boolean) {
        digitalKeyboardFragment?.let { fragment ->
            if (fragment.isFragmentDestroyed) {
                fragment.requestOpenKeyboardOnShow() // restore the flags

                fragment.showNow(supportFragmentManager, "Fragment_DigitalKeyboardDialogFragment")
            } else if (!fragment.isKeyboardOpen()) {
                fragment.showKeyboard()
            }
        }
    }

    private fun initPinTextView() {
        // One watcher is shared by all four cells. The cell it reports on is identified through
        // the tag index set in the loop below.
        val addTextChangedAdapter = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: TextView, editable: Editable?) {
                inputState = ExpandProtocol_582.changeBitValue(
                    inputState,
                    s.tag as Int,
                    if (editable.isNullOrEmpty()) 0 else 1
                )

                LogUtil.i("gyTest", "inputSate " + inputState + " isInit " + isInit)
                // The bit is still updated during the initial load. Only the button changes wait
                // until isInit is cleared.
                if (isInit) return
                // With all cells filled, done is enabled, and delete too when a password already
                // exists; any gap disables them. The isEnabled checks avoid resetting backgrounds
                // that are already correct.
                if (inputState.toInt() == 15) {
                    if (!(findViewCached(R.id.btn_done) as Button).isEnabled) {
                        (findViewCached(R.id.btn_done) as Button).isEnabled = true
                        (findViewCached(R.id.btn_done) as Button).createStateDrawableFromRes(
                            R.drawable.btn_blue_nor_selector,
                            R.drawable.btn_gray_sel_selector
                        )

                    }
                    if (hasTouchPassword) {
                        if (!(findViewCached(R.id.btn_delete) as Button).isEnabled) {
                            (findViewCached(R.id.btn_delete) as Button).isEnabled = true
                            (findViewCached(R.id.btn_delete) as Button).createStateDrawableFromRes(
                                R.drawable.btn_red_nor_selector,
                                R.drawable.btn_red_sel_selector
                            )

                        }
                    }
                } else {
                    if ((findViewCached(R.id.btn_done) as Button).isEnabled) {
                        (findViewCached(R.id.btn_done) as Button).isEnabled = false
                        (findViewCached(R.id.btn_done) as Button).setBackgroundResource(
                            R.drawable.btn_gray_nor_selector
                        )
                    }
                    if (hasTouchPassword) {
                        if ((findViewCached(R.id.btn_delete) as Button).isEnabled) {
                            (findViewCached(R.id.btn_delete) as Button).isEnabled = false
                            (findViewCached(R.id.btn_delete) as Button).setBackgroundResource(
                                R.drawable.btn_gray_nor_selector
                            )
                        }
                    }
                }
            }

        }
        // Each cell gets tag equal to its index, an enlarged touch area, a touch handler, a
        // cursor-hiding focus listener, the shared watcher and a key listener on the keyboard
        // fragment. The fragment must therefore already exist when this runs.
        pinTextViews.forEachIndexed { index, textView ->
            val pinTextView = textView!!
            pinTextView.tag = index
            pinTextView.expandTouchArea(10)
            pinTextView.transformationMethod = HideReturnsTransformationMethod.getInstance()
            pinTextView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // A tap never edits the tapped cell. Input always goes to the first empty
                    // cell, or to the last cell when all four are filled.
                    val firstEmptyIndex = firstEmptyIndex()
                    val emptyView = pinTextViews[firstEmptyIndex]!!
                    moveCursor(
                        index = firstEmptyIndex,
                        visible = true,
                        animation = emptyView.text.isNullOrEmpty()
                    )
                    focusView(emptyView)
                    showKeyboardIfNeeded(true)
                }
                // Consuming the event keeps the view's own touch handling out, so focus and the
                // keyboard are driven only by the lines above.
                return@setOnTouchListener true
            }
            // When the cell that owns the cursor loses focus, the cursor is hidden. Ownership is
            // read from the target index that moveCursor stored on the cursor view.
            pinTextView.setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus && view.tag == findViewCached(R.id.flag_cursor)!!.getTag(R.id.flag_cursor_target)) {
                    moveCursor(pinTextView.tag as Int, false, true)
                }
            }
            pinTextView.addTextWatcher(addTextChangedAdapter)

            // Keys are routed per cell, so handleKey always receives the cell that registered the
            // listener.
            digitalKeyboardFragment?.addKeyListener(pinTextView, object : DigitalKeyboardDialogFragment.OnKeyPressListener {
                override fun onKeyPressed(keyCode: Int): Boolean {
                    return handleKey(pinTextView, keyCode)
                }
            })
        }
    }

    /**
     * Handles one key for one cell and returns true when the key was consumed. Digits fill an
     * empty cell with a pop animation and move right, delete clears backwards, and any other key
     * hides the cursor and returns false.
     */
    private fun handleKey(pinTextView: TextView, keyCode: Int): Boolean {
        // KEYCODE_0 .. KEYCODE_9
        if (keyCode in 7..16) {
            // A filled cell ignores further digits until it is cleared.
            if (!pinTextView.text.isNullOrEmpty()) {
                return true
            }
            // Android key codes 7 to 16 are the digits 0 to 9, so keyCode 12 writes 5.
            pinTextView.text = (keyCode - 7).toString()
            // The digit starts at zero scale so that it grows in.
            pinTextView.scaleX = 0f
            pinTextView.scaleY = 0f
            val measuredHeight = pinTextView.measuredHeight
            val charView = (findViewCached(R.id.container_char_platform) as LinearLayout)
                .getChildAt(pinTextView.tag as Int)
            // Only scaleX is driven by the view's animator. scaleY follows it by hand in the
            // update listener, where animatedValue runs as a fraction from 0 to 1.
            val animator = pinTextView.animate().scaleX(1.3f)
            animator.duration = 250
            animator.setUpdateListener {
                val value = it.animatedValue as Float
                LogUtil.i("gyTest", "anim1 $value")
                val scale = value * 1.3f
                pinTextView.scaleY = scale
                LogUtil.i("gyTest", "anim1 scale $scale")
                // The char row moves down only once scale passes 1, by half the extra height. With
                // measuredHeight 60 and scale 1.3 it moves 9 px.
                if (scale >= 1f) {
                    charView.translationY = (scale - 1f) * measuredHeight / 2
                }
            }
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    LogUtil.i("gyTest", "anim1 onAnimationEnd")
                    pinTextView.animate().cancel()
                    // In the second phase scale eases from 1.3 back to 1 over 150 ms after a 60 ms
                    // delay, and the char row returns to zero offset.
                    val shrinkAnimator = pinTextView.animate().scaleX(1f)
                    shrinkAnimator.duration = 150
                    val overshoot = 1.3f - 1f
                    shrinkAnimator.setUpdateListener {
                        // A fraction of 0 gives scale 1.3, 0.5 gives 1.15, and 1 gives 1.0.
                        val scale = 1.3f - (it.animatedValue as Float) * overshoot
                        pinTextView.scaleY = scale
                        charView.translationY = (scale - 1f) * measuredHeight / 2
                    }
                    // the view's animator is shared, so this replaces the listener set above
                    shrinkAnimator.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {}
                    })
                    shrinkAnimator.startDelay = 60
                    shrinkAnimator.start()
                }
            })
            animator.start()
            // Focus and cursor move right at once, without waiting for the animation. On the last
            // cell the cursor stays where it is, placed after the digit.
            val index = pinTextView.tag as Int
            if (index < 3) {
                val nextIndex = index + 1
                pinTextViews[nextIndex]?.let { focusView(it) }
                // The cursor is centred when the next cell is empty and placed after its digit
                // when it already holds one.
                moveCursor(nextIndex, true, pinTextViews[nextIndex]!!.text.isNullOrEmpty())
            } else {
                moveCursor(index, true, false)
            }
            return true
        }
        // KEYCODE_DEL
        if (keyCode == 67) {
            // Delete on a filled last cell wipes all four cells and restarts at the first.
            if (pinTextView.tag as Int == 3 && !pinTextView.text.isNullOrEmpty()) {
                for (view in pinTextViews) {
                    view?.text = ""
                }
                moveCursor(0, true, true)
                focusView(pinTextViews[0]!!)
                return true
            }
            // Moves focus one cell left. On the first cell the cursor just stays there, centred.
            val task = {
                var index = pinTextView.tag as Int
                if (index > 0) {
                    index--
                    pinTextViews[index]?.let { focusView(it) }
                    moveCursor(index, true, pinTextViews[index]!!.text.isNullOrEmpty())
                } else {
                    moveCursor(pinTextView.tag as Int, true, true)
                }
            }
            // A filled cell shrinks to nothing over 200 ms before its text is cleared and focus
            // moves. An empty cell moves focus at once.
            if (!pinTextView.text.isNullOrEmpty()) {
                val animator = pinTextView.animate().scaleX(0f)
                animator.duration = 200
                animator.setUpdateListener {
                    pinTextView.scaleY = 1 - (it.animatedValue as Float)
                }
                animator.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        pinTextView.text = ""
                        task()
                    }
                })
                animator.start()
            } else {
                task()
            }
            return true
        }
        // Unknown keys hide the cursor on this cell and are left to other handlers.
        moveCursor(pinTextView.tag as Int, false, true)
        return false
    }

    /**
     * Places, records and blinks the cursor. translationX is index*(width+margin) plus the gap
     * between cell and cursor, halved to centre when animation is true and kept whole to sit at
     * the right edge otherwise. For example, width 40, margin 10, cursor 2 and index 2 give 119
     * centred or 138 at the edge.
     */
    private fun moveCursor(index: Int, visible: Boolean, animation: Boolean) {
        val itemLayoutParams = pinTextViews[1]!!.layoutParams as ViewGroup.MarginLayoutParams
        val itemWidth = itemLayoutParams.width
        val itemDividerWidth = itemLayoutParams.leftMargin
        val cursorWidth = findViewCached(R.id.flag_cursor)!!.layoutParams.width
        findViewCached(R.id.flag_cursor)!!.translationX =
            (index * (itemWidth + itemDividerWidth) + (itemWidth - cursorWidth) / if (!animation) 1f else 2f)
        // Cancels any running blink loop so that only one ever runs.
        handler.removeMessages(1)

        // The plain tag records visibility and flag_cursor_target records the cell index. The
        // focus listener and onSaveInstanceState both read these.
        findViewCached(R.id.flag_cursor)!!.tag = visible
        findViewCached(R.id.flag_cursor)!!.setTag(R.id.flag_cursor_target, index)
        if (visible) {
            findViewCached(R.id.flag_cursor)!!.alpha = 1f
            // The cursor shows for 500 ms and hides for 300 ms in turn. The loop stops with the
            // cursor hidden once its tag is no longer true.
            val runnable = object : Runnable {
                override fun run() {
                    if (findViewCached(R.id.flag_cursor)!!.tag == true) {
                        if (findViewCached(R.id.flag_cursor)!!.alpha == 0f) {
                            findViewCached(R.id.flag_cursor)!!.alpha = 1f
                            handler.sendRunnableDelayed(1, 500, this)
                        } else {
                            findViewCached(R.id.flag_cursor)!!.alpha = 0f
                            handler.sendRunnableDelayed(1, 300, this)
                        }
                    } else {
                        findViewCached(R.id.flag_cursor)!!.alpha = 0f
                    }
                }
            }
            handler.sendRunnableDelayed(1, 500, runnable)
        } else {
            findViewCached(R.id.flag_cursor)!!.alpha = 0f
        }
    }

    override fun onBackPressed() {
        closeScreen(false)
    }

    /**
     * For a focused TextView this returns true only when the touch lies outside the pin
     * container's bounds in window coordinates, so taps between cells do not count as outside.
     */
    override fun shouldInterceptTouch(v: View?, ev: MotionEvent): Boolean {
        if (v is TextView) {
            val location = intArrayOf(0, 0)
            val containerPin = (findViewCached(R.id.container_pin) as LinearLayout)
            containerPin.getLocationInWindow(location)

            val left = location[0]
            val top = location[1]
            val bottom = top + containerPin.height
            val right = left + containerPin.width
            return ev.x < left || ev.x > right || ev.y < top || ev.y > bottom
        }
        return false
    }

    /**
     * Runs 100 ms after start so that initial focus lands on the done button instead of a pin
     * cell.
     */
    private fun requestDoneFocus() {
        (findViewCached(R.id.btn_done) as Button?)?.findFocusableView()?.requestFocus()
    }

    /**
     * Joins the four cells in order into the new password. Done is enabled only with all four bits
     * set, so the string normally has four digits.
     */
    private fun onDoneClick(v: View) {
        if(v.within(1000)) return
        v.releaseLock(1000)
        changePassword(
            StringBuilder()
                .append(pinTextViews[0]!!.text).append(pinTextViews[1]!!.text)
                .append(pinTextViews[2]!!.text).append(pinTextViews[3]!!.text)
                .toString())
    }

    /**
     * Sending an empty password removes the stored one, after a confirmation dialog.
     */
    private fun onDeleteClick(v: View) {
        if(v.within(1000)) return
        v.releaseLock(1000)
        changePassword("")
    }

    /**
     * Sends tp for the current serial number. A non-empty value is sent at once; a null or empty
     * value first needs confirmation, and only the right button sends it.
     */
    private fun changePassword(tp: String?) {
        val task = {
            accessDeviceWithUserPermissionCheck(
                false,
                call = ZenvafenApi.setDeviceTouchPassword.api.withParams(
                    "Serialnumber" to serialNumber,
                    "TouchPassword" to tp
                ),
                callback = createActivityProxy(object :
                    ZenvafenApi.ResultCallback<String>() {
                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                        // Success needs both the base check and a data string equal to this exact
                        // reply. Any other reply is shown as a save error.
                        if (super.isValidResponse(response) && response!!.data == "\u547d\u4ee4\u63d0\u4ea4\u6210\u529f") {
                            return true
                        }
                        return false
                    }

                    override fun onSuccess(
                        call: ApiCall?,
                        response: ZenvafenApi.ApiResponse<String>?
                    ) {
                        dismissLoading()
                        if (isValidResponse(response)) {
                            // After a delete the cells are cleared to match the removed password.
                            if (tp.isNullOrEmpty()) {
                                pinTextViews[0]!!.text = ""
                                pinTextViews[1]!!.text = ""
                                pinTextViews[2]!!.text = ""
                                pinTextViews[3]!!.text = ""
                            }
                            // Keeps the local device in step with the server, and writes it into
                            // the cached current device when the serial numbers match.
                            device?.SHX520Device_Config?.TouchPassword = tp ?: ""
                            AppConfig.getCurrentDeviceBind()?.also {
                                if (it.Serialnumber == serialNumber && device != null) {
                                    it.Dev = device
                                    AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, it)
                                }
                            }
                            showTipDialog(
                                -1,
                                R.string.save_success,
                                styledDialogCallback = object : ZenvafenStyleDialog.DialogCallback() {
                                    // Dismissing the tip goes through the right-button handler, so
                                    // either path closes the screen.
                                    override fun onDismiss(dialog: ZenvafenStyleDialog) {
                                        onRightClick(dialog)
                                    }

                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                        super.onRightClick(dialog)
                                        closeScreen(true)
                                    }
                                }
                            )
                        } else {
                            showTipDialog(-1, R.string.save_unknown_error)
                        }
                    }

                    override fun onError(call: ApiCall?, e: Throwable?) {
                        super.onError(call, e)
                        ThreadPools.execute {
                            dismissLoading()

                            showTipDialog(-1, R.string.save_unknown_error)
                        }
                    }

                })
            )
        }
        if (tp.isNullOrEmpty()) {
            showSimpleTwoButtonsDialog(
                R.string.save_modify_2,
                R.string.save_modify_message_2,
                R.string.save_modify_cancel_2,
                R.string.save_modify_confirm_2,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        task()
                    }
                })
        } else {
            task()
        }
    }

    /**
     * Returns the index of the first empty cell, or 3 when all four hold a digit.
     */
    private fun firstEmptyIndex(): Int{
        return pinTextViews.indexOfFirst { it!!.text.isNullOrEmpty() }.let {
            if(it == -1) pinTextViews.size - 1 else it
        }
    }

    /**
     * The cell is made focusable, including in touch mode, before focus is requested, because a
     * request on a view that cannot take focus has no effect.
     */
    private fun focusView(view: TextView) {
        with(view) {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /**
     * Used by onRestoreInstanceState to reattach the listener it detached.
     */
    private fun restoreFocusListener(view: TextView, prev: View.OnFocusChangeListener?) {
        view.onFocusChangeListener = prev
    }

    /**
     * Applies a freshly loaded device to the cells, buttons and title. A null device leaves
     * everything as it is.
     */
    private fun applyDevice(newDevice: Device?) {
        if (newDevice != null) {

            newDevice.refreshUpdateTime()
            this.device = newDevice


            if (this.device?.SHX520Device_Config?.TouchPassword.isNullOrEmpty()) {
                hasTouchPassword = false
                findViewCached(R.id.btn_delete)!!.visibility = View.GONE
            } else {
                hasTouchPassword = true
                findViewCached(R.id.btn_delete)!!.visibility = View.VISIBLE
            }
            if (this.hasTouchPassword) {
                try {
                    // Up to four characters are spread over the cells, and a shorter password
                    // leaves the later cells empty; 12 fills only cells 0 and 1.
                    val touchPassword: String = device?.SHX520Device_Config?.TouchPassword!!
                    pinTextViews[0]!!.text = if (touchPassword.length >= 1) touchPassword[0].toString() else ""
                    pinTextViews[1]!!.text = if (touchPassword.length >= 2) touchPassword[1].toString() else ""
                    pinTextViews[2]!!.text = if (touchPassword.length >= 3) touchPassword[2].toString() else ""
                    pinTextViews[3]!!.text = if (touchPassword.length >= 4) touchPassword[3].toString() else ""
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                (findViewCached(R.id.btn_done) as Button).also {  // done键 显示 修改
                    it.setText(R.string.modify)
                }
                if (!(findViewCached(R.id.btn_delete) as Button).isEnabled) {
                    (findViewCached(R.id.btn_delete) as Button).isEnabled = true
                    (findViewCached(R.id.btn_delete) as Button).createStateDrawableFromRes(
                        R.drawable.btn_red_nor_selector,
                        R.drawable.btn_red_sel_selector
                    )
                }
            } else {
                (findViewCached(R.id.btn_done) as Button).also {  // done键 显示 完成
                    it.setText(R.string.finish)
                }
                if ((findViewCached(R.id.btn_delete) as Button).isEnabled
                ) {
                    (findViewCached(R.id.btn_delete) as Button).isEnabled = false
                    (findViewCached(R.id.btn_delete) as Button).setBackgroundResource(R.drawable.btn_gray_nor_selector)
                }
                pinTextViews[0]!!.text = ""
                pinTextViews[1]!!.text = ""
                pinTextViews[2]!!.text = ""
                pinTextViews[3]!!.text = ""
                // Clearing the cells leaves no filled bits, and the state is also reset directly
                // here.
                inputState=0
            }
            // The device is written back into the cached current device only when the serial
            // numbers match.
            val serialNumber = newDevice.SerialNumber
            AppConfig.getCurrentDeviceBind()?.also {
                if (it.Serialnumber == serialNumber) {
                    it.Dev = this.device
                    AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, it)
                }
            }
            updateTitle()
        }

    }
    /**
     * The title falls back from the device name to the IM nickname for D_ plus the serial, and
     * then to the serial itself.
     */
    private fun updateTitle() {
        var deviceTitle: String? = device?.DeviceName
        if (deviceTitle.isNullOrEmpty()) {
            TSessionManager.getImUser("D_$serialNumber")
                ?.also { deviceTitle = it.NickName }
        }
        if (deviceTitle.isNullOrEmpty()) {
            deviceTitle = serialNumber
        }
        getTitleView()?.text = getString(R.string.setting_device_touch_setting,deviceTitle)
    }

    /**
     * In the selection flow this notifies BindDeviceActivity, with the sync notice taking
     * precedence over first bind. Otherwise it brings SettingsActivity to the front. In every case
     * the screen finishes.
     */
    private fun closeScreen(isForceUpdate: Boolean) {
        if (isWillSelectedDevice) {
            if (isNeedSync) {
                BindDeviceActivity.notifyNeedSync(true)
            } else if (isFirstDevBindByAdmin) {
                BindDeviceActivity.notifyFirstBindByAdmin(true)
            }
        } else {
            Intent(this, SettingsActivity::class.java).also {
                it.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                startActivity(it)
            }

        }
        finish()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }


    /**
     * Saves the cursor cell only while the cursor is visible, so a hidden cursor is not shown
     * again after restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val flagCursor = findViewCached(R.id.flag_cursor)
        if (flagCursor != null && flagCursor.tag == true) {
            (flagCursor.getTag(R.id.flag_cursor_target) as? Int)?.also {
                outState.putInt("ShowingCursorIndex", it)
            }
        }
    }

    /**
     * Its focus listener is detached, focus is requested after 150 ms and the listener returns
     * after 300 ms, so the delayed focus request runs without it. The cursor itself is placed at
     * once.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val index = savedInstanceState.getInt("ShowingCursorIndex", -1)
        if (index != -1) {
            val focusView = pinTextViews[index]!!
            val focusChangeListener = focusView.onFocusChangeListener
            focusView.onFocusChangeListener = null
            focusView.postDelayed({ focusView(focusView) }, 150)
            focusView.postDelayed({ restoreFocusListener(focusView, focusChangeListener) }, 300)
            moveCursor(index, true, pinTextViews[index]!!.text.isNullOrEmpty())
        }
    }


    /**
     * The order of steps matters. The intent is read and an empty serial ends the screen; the
     * cached device is taken if its serial matches; the pin views and keyboard fragment are set
     * before initPinTextView uses them; the server load runs only on a fresh start.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_device_lock_screen)
        serialNumber = intent.extras?.getString(KEY_DEVICE_SERIAL_NUMBER, "").orEmpty()
        isWillSelectedDevice = intent.getBooleanExtra(
            "isWillSelectedDevice",
            false
        )
        if (isWillSelectedDevice) {
            isFirstDevBindByAdmin = intent.getBooleanExtra(
                "isFirstDevBindByAdmin",
                false
            )
            isNeedSync = intent.getBooleanExtra("isNeedSync", false)
        }
        if (serialNumber.isEmpty()) {
            finish()
            return
        }
        AppConfig.getCurrentDeviceBind()?.also {
            if (it.Serialnumber == serialNumber) {
                device = it.Dev
            }
        }

        initToolbar()
        pinTextViews[0] =
            (findViewCached(R.id.container_pin) as LinearLayout).getChildAt(0) as TextView
        pinTextViews[1] =
            (findViewCached(R.id.container_pin) as LinearLayout).getChildAt(1) as TextView
        pinTextViews[2] =
            (findViewCached(R.id.container_pin) as LinearLayout).getChildAt(2) as TextView
        pinTextViews[3] =
            (findViewCached(R.id.container_pin) as LinearLayout).getChildAt(3) as TextView
        getImmersionBar()?.keyboardEnable(true, 3)
        (supportFragmentManager.findFragmentByTag("Fragment_DigitalKeyboardDialogFragment")
                as? DigitalKeyboardDialogFragment
                ?: DigitalKeyboardDialogFragment()
                .also { it.showNow(supportFragmentManager, "Fragment_DigitalKeyboardDialogFragment") }
                ).also { digitalKeyboardFragment = it }

        initPinTextView()
        // After recreation the server load is skipped and the saved view state is kept.
        if (savedInstanceState == null) {
            loadDeviceBinds(serialNumber)
        }
        // A cached device may already hold a password. The cells are prefilled from it before the
        // server answers, but only on a fresh start, since a restored state keeps its own text.
        if (device?.SHX520Device_Config?.TouchPassword?.isNotEmpty() == true) { //有设置过密码的
            hasTouchPassword = true
            //显示删除按钮
            findViewCached(R.id.btn_delete)!!.visibility = View.VISIBLE
            val touchPassword: String = device?.SHX520Device_Config?.TouchPassword!!
            if (savedInstanceState == null) {
                try {
                    pinTextViews[0]!!.text = if (touchPassword.length >= 1) touchPassword[0].toString() else ""
                    pinTextViews[1]!!.text = if (touchPassword.length >= 2) touchPassword[1].toString() else ""
                    pinTextViews[2]!!.text = if (touchPassword.length >= 3) touchPassword[2].toString() else ""
                    pinTextViews[3]!!.text = if (touchPassword.length >= 4) touchPassword[3].toString() else ""
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            AppConfig.put(
                AppConfig.ConfigKey.HAS_TOUCH_PASSWORD,
                true
            )
            checkIfShowNextLockedScreenWatch(0, serialNumber, 0L)
        }
        if(hasTouchPassword){
            (findViewCached(R.id.btn_done) as Button).also {  // done键 显示 修改
                it.setText(R.string.modify)
            }
        }else{
            (findViewCached(R.id.btn_done) as Button).also {  // done键 显示 完成
                it.setText(R.string.finish)
            }
        }
        (findViewCached(R.id.btn_done) as Button).setOnClickListener { onDoneClick(it) }
        (findViewCached(R.id.btn_delete) as Button).setOnClickListener { onDeleteClick(it) }
        (findViewCached(R.id.btn_done) as Button?)?.postDelayed({
            requestDoneFocus()
        }, 100)

    }

    /**
     * Caches a found view by id. A null result is not stored, so that id is looked up again on the
     * next call.
     */
    override fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Set from the intent extra named by KEY_DEVICE_SERIAL_NUMBER. An empty value finishes the
     * screen before any load starts.
     */
    private var serialNumber: String = ""

    override fun onToolbarLeftButtonClick(v: View) {
        closeScreen(false)
    }
    override fun initToolbar() {
        super.initToolbar()
        updateTitle()
    }
    companion object {
        private val KEY_DEVICE_SERIAL_NUMBER = "Key_DeviceSerialNumber"
        /**
         * Gives callers the extra key under which they pass the serial number.
         */
        fun getKey(): String {
            return KEY_DEVICE_SERIAL_NUMBER
        }

    }

    /**
     * Loads the device in one of two ways and clears isInit in every outcome except a retry. The
     * selection flow fetches all binds for the logged-in user; otherwise a single device is
     * fetched by serial.
     */
    private fun loadDeviceBinds(serialNumber: String) {
        showDefaultProgressBar()
        if (isWillSelectedDevice) {
            RequestSender.send(
                ZenvafenApi.getBindDevicesByLoginName.api.withParams(
                    "LoginName" to AppConfig.getCurrentUser().LoginName,
                    "deviceTypeids" to AppConfig.SupportDeviceType.getAllSupportDeviceType()
                ),
                createActivityProxy(object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {
                    override fun onSuccess(
                        call: ApiCall?,
                        response: ZenvafenApi.ApiResponse<List<Device_Bind>>?
                    ) {
                        dismissLoading()
                        if (isValidResponse(response)) {
                            AppConfig.put(AppConfig.ConfigKey.deviceBinds, response?.data)
                            val currentBind = AppConfig.getCurrentDeviceBind()
                            var matchedBind: Device_Bind? = null
                            val binds = response?.data
                            // Walks every bind. The one matching the cached current device is kept
                            // to refresh the cache, and the one matching this serial supplies the
                            // device; with duplicate serials the last match wins.
                            if (binds != null) {
                                for (bind in binds) {
                                    bind.Dev?.refreshUpdateTime()
                                    if (bind.Serialnumber == currentBind?.Serialnumber) {
                                        matchedBind = bind
                                    }
                                    if (serialNumber == bind.Serialnumber) {
                                        device = bind.Dev
                                    }
                                }
                            }
                            matchedBind?.let { bind ->
                                AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind)
                                // The cached bind-user list for that serial is dropped when the
                                // bind is neither main nor enabled, or when a non-empty list lacks
                                // this bind's login name.
                                DeviceBindUsers.findByImei(bind.Serialnumber)?.bindUsers?.let { bindUsers ->
                                    if (!bind.IsMain && !bind.IsEnable) {
                                        DeviceBindUsers.removeByImei(bind.Serialnumber)
                                    } else if (bindUsers.isNotEmpty() && bindUsers.indexOf(bind.LoginName) == -1) {
                                        DeviceBindUsers.removeByImei(bind.Serialnumber)
                                    }
                                }
                            }
                            applyDevice(device)
                            isInit = false
                        } else {
                            // A reply that is not successful takes the same failure path as a
                            // network error.
                            onFailure(call, null)
                        }
                    }

                    override fun onFailure(call: ApiCall?, e: Throwable?) {
                        super.onFailure(call, e)
                        ThreadPools.execute {
                            dismissLoading()
                            // With no device at all the user chooses: neutral closes the screen,
                            // and right retries with isInit set back to true. With a cached device
                            // the screen simply stays usable.
                            if (device == null) {
                                showSimpleTwoButtonsDialog(
                                    R.string.dialog_title_failed,
                                    R.string.device_lock_screen_confirm,
                                    R.string.save_modify_cancel_2,
                                    R.string.dialog_button_retry,
                                    object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                            super.onLeftClick(dialog)
                                            closeScreen(false)
                                        }

                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                            super.onRightClick(dialog)
                                            isInit = true
                                            loadDeviceBinds(serialNumber)
                                        }
                                    })
                            } else {
                                isInit = false
                            }
                        }
                    }
                })
            )
        } else {
            RequestSender.send(
                ZenvafenApi.getDeviceDetail.api.request(
                    JSONObject().put("SerialNumber", serialNumber).toString()
                ),
                createActivityProxy(object : ZenvafenApi.ResultCallback<Device>() {
                    // On error the delete button is enabled again when a stored password is known,
                    // so removal still works without a fresh device.
                    override fun onError(call: ApiCall?, e: Throwable?) {
                        super.onError(call, e)
                        isInit = false
                        ThreadPools.execute {
                            if (hasTouchPassword) {
                                if (!(findViewCached(R.id.btn_delete) as Button).isEnabled) {
                                    (findViewCached(R.id.btn_delete) as Button).isEnabled = true
                                    (findViewCached(R.id.btn_delete) as Button).createStateDrawableFromRes(
                                        R.drawable.btn_red_nor_selector,
                                        R.drawable.btn_red_sel_selector
                                    )
                                }
                            }
                            dismissLoading()
                        }
                    }

                    override fun onSuccess(
                        call: ApiCall?,
                        response: ZenvafenApi.ApiResponse<Device>?
                    ) {
                        dismissLoading()
                        // A null payload is ignored by applyDevice, leaving the cached device in
                        // place.
                        applyDevice(response?.data)
                        isInit = false
                    }
                })
            )
        }
    }

}
