/*
 * Screen for the bound device's touch lock setting. It shows a tips GIF under a toolbar that holds
 * a small switch, then loads the device's details from the server and sets that switch without
 * firing its listener. A user toggle goes to onTouchLockChanged, which blocks repeat requests on
 * the same button, sends the new state, saves the confirmed value in the current device bind and
 * shows a result dialog. The GIF drawable is kept in a field so the pause, resume and destroy
 * callbacks can drive it. loadViewAndDataAfterOnCreate must call setContentView before
 * setupToolbar so the toolbar views exist when they are looked up.
 */
package com.jalvifen.zenvafen3.ui

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.setRightPadding
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.GifLayout
import pl.droidsonroids.gif.GifDrawable
import kotlin.math.max

class DialPadActivity : BaseActivity() {

    /**
     * Held so onPause, onResume and onDestroy can act on the same drawable; it is set to null in
     * onDestroy, after which their safe calls do nothing.
     */
    private var gifDrawable: GifDrawable? = null

    /**
     * Assigned only in setupToolbar. It stays null when there is no toolbar, no right layout, or
     * the inflated view is not a SwitchButton, so every reader uses a safe call.
     */
    var switchButton: SwitchButton? = null
        private set

    @Override
    override fun setupToolbar() {
        super.setupToolbar()

        // The title, transparent background and switch are set up only when the base class found a
        // toolbar; without one, switchButton stays null.
        if (getToolbarField() != null) {
            getTitleView()?.setText(R.string.general_dial_pad)
            // Colour 0 is fully transparent, so whatever is behind the toolbar container shows
            // through.
            findViewById<LinearLayout>(R.id.toolbar_container).setBackgroundColor(0)

            val rightLayout : ViewGroup? = getRightLayout()
            if (rightLayout != null) {
                rightLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                rightLayout.visibility = View.VISIBLE
                // Cleared first so that a repeat call to setupToolbar replaces the right-side
                // content instead of adding a second switch.
                rightLayout.removeAllViews()

                // option switch
                val button = View.inflate(getThisActivity(), R.layout.item_switch_toolbar_small, null) as? SwitchButton
                // The safe cast gives null when the layout root is not a SwitchButton; padding and
                // the listener are applied only to a real switch.
                if (button != null) {
                    val paddingRight = getThisActivity().resources.getDimensionPixelOffset(R.dimen.dp_competible_15)
                    button.setRightPadding(paddingRight)
                    // Top padding is reduced by 2 pixels and bottom padding is kept, which moves
                    // the switch up slightly.
                    button.setVerticalPadding(
                        button.paddingTop - 2,
                        button.paddingBottom
                    )
                    // The listener passes this activity explicitly to the companion function, and
                    // its request callbacks reach the UI through that parameter.
                    button.setOnCheckedChangeListener{ buttonView, isChecked -> onTouchLockChanged(this, buttonView, isChecked) }
                }
                switchButton = button
                rightLayout.addView(button, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_dial_pad)
        setupToolbar()

        val gifLayout = this.findViewById<GifLayout>(R.id.mGifLayout)
        // The tips text is aligned to the top-start corner of the layout.
        gifLayout.setParams(R.drawable.dial_pad_tips,R.string.tips_exercise_dial_pad, Gravity.START or Gravity.TOP)
        gifDrawable = gifLayout.gifDrawable

        // The toolbar's border width is used as both side margins of the tips text and of the
        // divider, so both share one horizontal inset.
        val gifTipsTextHorizontalMargin : Int = AppContextHolder.ToolbarDimens.borderWidth
        val tv = gifLayout.tipsView
        val v = gifLayout.lineDivider
        val tvParams = tv.layoutParams as ConstraintLayout.LayoutParams
        tvParams.setLeftMarginCompat(gifTipsTextHorizontalMargin)
        tvParams.setRightMarginCompat(gifTipsTextHorizontalMargin)
        val vParams = v.layoutParams as ConstraintLayout.LayoutParams
        vParams.setLeftMarginCompat(gifTipsTextHorizontalMargin)
        vParams.setRightMarginCompat(gifTipsTextHorizontalMargin)

        // gifview max_width, max_height
        val gifView = gifLayout.gifView
        // The gif view sits in the layout's gif group (a FrameLayout), so its params are plain
        // margin params.
        val params = gifView.layoutParams as ViewGroup.MarginLayoutParams
        val screenW: Int = resources.displayMetrics.widthPixels
        val screenH: Int = resources.displayMetrics.heightPixels

        val resources: Resources = resources
        // Height is capped at half the screen height. A width of 0 marks the width as the value to
        // derive from the image's aspect ratio below.
        val maxWh = intArrayOf(
            0,
            screenH / 2
        )

        // get gif size
        val options =
            BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and builds
        // no bitmap, so the size is read without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(resources,R.drawable.dial_pad_tips,options)
        val whInDrawable = arrayOf(options.outWidth,options.outHeight)

        // calc real best w&h
        if (maxWh[0] == 0) maxWh[0] = whInDrawable[0] * maxWh[1] / whInDrawable[1]
        else if (maxWh[1] == 0) maxWh[1] = whInDrawable[1] * maxWh[0] / whInDrawable[0]

        val marginLR = resources.getDimension(R.dimen.dp_min_h).toInt()
        // Each side margin is half the leftover screen width but never less than dp_min_h. For
        // example, a 1080 px screen and a 600 px width give 240. A width wider than the screen
        // makes the difference negative, so the minimum is used.
        val margin = max(marginLR, (screenW - maxWh[0])/2)
        params.setLeftMarginCompat(margin)
        params.setRightMarginCompat(margin)

        // query touch lock state from server
        val currentBind = AppConfig.getCurrentDeviceBind()
        // The progress indicator shown here is dismissed in both onSuccess and the failure path.
        showProgressBar()

        RequestSender.send(
            ZenvafenApi.getDeviceDetail.api
                .request("{" +
                    "\"SerialNumber\":\"${currentBind.Serialnumber}\"" +
                    "}"),
            this.createActivityProxy(object : ZenvafenApi.ResultCallback<Device>() {
                @Override
                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Device>?) {
                    dismissLoading()

                    // On a valid response, the fresh device replaces the cached one, its update
                    // time is refreshed, and the bind is saved under currentDeviceBind before the
                    // switch is set.
                    if (isValidResponse(response)) {
                        val newDevice = response!!.data
                        currentBind.Dev = newDevice
                        currentBind.Dev.refreshUpdateTime()
                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind,currentBind)

                        val dev = currentBind.Dev
                        // setCheckedNoEvent changes the switch without calling its listener, so
                        // showing the server state does not send a new setTouchLockState request.
                        switchButton?.setCheckedNoEvent(dev.SHX520Device_Config.isTouchLockState)
                    } else {
                        // A null response is routed to onFailure. A non-null invalid response
                        // shows a dialog, and both of its buttons log out and close the screen.
                        if (response == null) {
                            onFailure(call, null)
                            return
                        }

                        showSimpleDialogTips(R.string.dialog_title_failed, R.string.dialog_message_get_device_error,
                            btnClick = object : ZenvafenStyleDialog.DialogCallback() {
                                @Override
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    // Closing the dialog takes the same path as the right button.
                                    onRightClick(dialog)
                                }
                                @Override
                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                    super.onRightClick(dialog)
                                    AppConfig.logout(true)
                                    finish()
                                }
                            })
                    }
                }

                @Override
                override fun handleFailure(call: ApiCall?, error: Throwable?) {
                    super.handleFailure(call, error)

                    // The dismissal and dialog are posted to the main executor because they touch
                    // views. This failure dialog only finishes the activity and does not log out.
                    ThreadPools.mainExecutor.execute(this@DialPadActivity.createActivityProxy(Runnable{
                        dismissLoading()
                        showSimpleDialogTips(R.string.dialog_title_failed, R.string.device_list_nothing_error_msg,
                            btnClick = object : ZenvafenStyleDialog.DialogCallback() {
                                @Override
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    onRightClick(dialog)
                                }
                                @Override
                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                    super.onRightClick(dialog)
                                    finish()
                                }
                            })
                    }))
                }
            })
            )
    }

    override fun onDestroy() {
        gifDrawable?.recycle()
        gifDrawable = null

        super.onDestroy()
    }

    override fun onPause() {
        gifDrawable?.pause()
        super.onPause()
    }

    override fun onResume() {
        // If the drawable exists and is not playing, it is started. If gifDrawable is null,
        // isPlaying == false is false, so the else branch runs and its safe call does nothing.
        if (gifDrawable?.isPlaying == false) gifDrawable?.start() else gifDrawable?.reset()
        super.onResume()
    }

    override fun setupToolbarExtras() {
        getImmersionBar()?.let { bar ->
            bar.fitsSystemWindows(false)
                .transparentNavigationBar()
                .titleBar(R.id.toolbar)
                .statusBarDarkFont(true)
        }
    }

    companion object {
        /**
         * Runs on every user toggle of the toolbar switch and reaches the activity only through
         * thizActivity. When tryLock reports true the toggle is dropped. Otherwise
         * clearRequestLock is called in both onSuccess and handleFailure.
         */
        private fun onTouchLockChanged(thizActivity : DialPadActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (buttonView.tryLock()) return

            val currentBind = AppConfig.getCurrentDeviceBind()
            // Sent through accessDeviceWithUserPermissionCheck. The JSON body carries the serial
            // number and the new state as a bare true or false literal.
            thizActivity.accessDeviceWithUserPermissionCheck(
                request = ZenvafenApi.setDeviceTouchLock.api
                    .request("{" +
                        "\"Serialnumber\":\"${currentBind.Serialnumber}\"," +
                        "\"IsTouchLockState\":$isChecked" +
                        "}"),
                callback = thizActivity.createActivityProxy<ZenvafenApi.ResultCallback<String>>(object : ZenvafenApi.ResultCallback<String>() {
                    // Used by the failure path. It dismisses loading, then shows a failure dialog
                    // unless the error is an AccessDeviceFailException.
                    private fun showFailure(thizActivity: DialPadActivity, error: Throwable?) {
                        thizActivity.switchButton?.toggleNoEvent()
                        thizActivity.dismissLoading()
                        if (error is AccessDeviceFailException) return

                        thizActivity.showSimpleDialogTips(R.string.dialog_title_failure, R.string.notification_setting_failed, R.string.general_done)
                    }

                    @Override
                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                        // Success requires both the base check and data being exactly "ok".
                        // Because && short-circuits, response!! is evaluated only after the base
                        // check has passed.
                        return super.isValidResponse(response) && (response!!.data == "ok")
                    }

                    @Override
                    override fun handleFailure(call: ApiCall?, error: Throwable?) {
                        super.handleFailure(call, error)

                        // The lock is released before the UI work is posted, so the button accepts
                        // a new toggle as soon as the failure is known.
                        buttonView.clearRequestLock()

                        ThreadPools.mainExecutor.execute(thizActivity.createActivityProxy(Runnable{
                            showFailure(thizActivity, error)
                        }))
                    }

                    @Override
                    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                        buttonView.clearRequestLock()

                        // On success, the cached bind gets the new state and is saved, so later
                        // reads of the bind see it. Otherwise the invalid response is passed to
                        // onFailure with a null error.
                        if (isValidResponse(response)) {
                            thizActivity.dismissLoading()
                            // The safe calls skip the update without error when the cached device
                            // or its config is null, but the bind is still saved.
                            currentBind.Dev?.SHX520Device_Config?.isTouchLockState = isChecked
                            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind,currentBind)
                            thizActivity.showSimpleDialogTips(R.string.dialog_title_success, R.string.notification_setting_success, R.string.general_done)
                        } else {
                            onFailure(call, null)
                        }
                    }
                }
                ))
        }
    }
}
