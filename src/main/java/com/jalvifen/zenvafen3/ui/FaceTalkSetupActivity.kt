/*
 * Screen with two switches for the bound device's face talk options: one enables it and one limits
 * it to Wi-Fi. On load it fetches the device details, saves them into the current device bind and
 * sets both switches without triggering their listeners. A user toggle reaches onCheckedChanged,
 * which blocks repeat requests on that button and calls submitFaceTalkOptions. That function
 * adjusts the other switch, sends both flags to the server, stores them in the bind on success and
 * handles the switch and a dialog on failure. The activity's base context is also wrapped with the
 * app's chosen locale.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.CompoundButton
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

class FaceTalkSetupActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener{

    @Override
    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.setText(R.string.general_facetalk)
    }

    @Override
    override fun attachBaseContext(base: Context) {
        Log.w(FaceTalkSetupActivity::class.java.getSimpleName(), "*****************attachBaseContext()*******************")

        // From Android N on, the base context is replaced by a configuration context that carries
        // the app's saved locale. Older versions keep the given context unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(base.createConfigurationContext(AppConfig.applyLocale(AppConfig.getLocale())))
        } else {
            super.attachBaseContext(base)
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_facetalk_setup)
        setupToolbar()

        val availableButton = findViewById<SwitchButton>(R.id.switch_available)
        // Both switches get identical padding and a 56 dp minimum width, each converted to pixels
        // for the current display.
        availableButton.setPaddingCompat(
            DisplayUtils.dpToPx(getThisActivity(), 16f),
            DisplayUtils.dpToPx(getThisActivity(), 16f),
            DisplayUtils.dpToPx(getThisActivity(), 4f),
            DisplayUtils.dpToPx(getThisActivity(), 4f)
        )
        availableButton.setMinWidth(DisplayUtils.dpToPx(getThisActivity(), 56f))
        // The activity is the listener for both switches, and the handler tells them apart by the
        // button passed in.
        availableButton.setOnCheckedChangeListener(this)

        val wifiOnlyButton = findViewById<SwitchButton>(R.id.switch_wifi_only)
        wifiOnlyButton.setPaddingCompat(
            DisplayUtils.dpToPx(getThisActivity(), 16f),
            DisplayUtils.dpToPx(getThisActivity(), 16f),
            DisplayUtils.dpToPx(getThisActivity(), 4f),
            DisplayUtils.dpToPx(getThisActivity(), 4f)
        )
        wifiOnlyButton.setMinWidth(DisplayUtils.dpToPx(getThisActivity(), 56f))
        wifiOnlyButton.setOnCheckedChangeListener(this)

        // query facetalk state from server and sync to view
        val currentBind = AppConfig.getCurrentDeviceBind()
        // Dismissed in onResponse and in showLoadError on failure.
        showProgressBar()

        RequestSender.send(
            ZenvafenApi.getDeviceDetail.api
                .request("{" +
                        "\"SerialNumber\":\"${currentBind.Serialnumber}\"" +
                        "}"),
            this.createActivityProxy(object : ZenvafenApi.ResultCallback<Device>() {
                // Used only by handleFailure. It dismisses loading and shows an error dialog but
                // leaves the screen open.
                private fun showLoadError(builder : FaceTalkSetupActivity) {
                    builder.dismissLoading()
                    builder.showSimpleDialogTips(R.string.dialog_title_failed, R.string.device_list_nothing_error_msg)
                }
                @Override
                override fun handleFailure(call: ApiCall?, error: Throwable?) {
                    super.handleFailure(call, error)

                    // Posted to the main executor because it touches views.
                    ThreadPools.mainExecutor.execute { showLoadError(this@FaceTalkSetupActivity) }
                }

                @Override
                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Device>?) {
                    dismissLoading()

                    // A valid response refreshes the cached device and saves the bind. Both
                    // switches then take the server's values through setCheckedNoEvent, so syncing
                    // them sends no setFaceTimeOptions request.
                    if (isValidResponse(response)) {
                        val newDevice = response!!.data
                        currentBind.Dev = newDevice
                        currentBind.Dev.refreshUpdateTime()
                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind,currentBind)

                        val device = currentBind.Dev
                        availableButton?.setCheckedNoEvent(device.SHX520Device_Config.CanFaceTime)
                        wifiOnlyButton?.setCheckedNoEvent(device.SHX520Device_Config.CanFaceTimeOnlyWifi)
                    } else {
                        // A null response goes to onFailure. Any other invalid response shows a
                        // dialog whose close action logs out and finishes the activity.
                        if (response == null) {
                            onFailure(call, null)
                            return
                        }

                        showSimpleDialogTips(R.string.dialog_title_failed, R.string.dialog_message_get_device_error,
                            callback = object : ZenvafenStyleDialog.DialogCallback() {
                                @Override
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    super.onCloseClick(dialog)

                                    // logout user
                                    AppConfig.logout(true)
                                    finish()
                                }
                            })
                    }
                }
            })
            )
    }

    // sends the facetalk options and keeps the two switches consistent
    private fun submitFaceTalkOptions(wifiOnlyChecked: Boolean, canFaceTime: Boolean, buttonView: SwitchButton) {
        // Set when this change also moved the other switch; rollbackOnError then restores it.
        val otherSwitchNeedRollback = Ref.BooleanRef()
        // An identity check against the Wi-Fi switch picks the branch; any other button is treated
        // as the availability switch.
        val wifiButtonRelated: Boolean = buttonView == findViewById<SwitchButton>(R.id.switch_wifi_only)
        var canFaceTimeOnlyWifi : Boolean = false

        // A change to the availability switch also sets the Wi-Fi switch. With canFaceTime true,
        // the Wi-Fi switch is cleared and false is sent. Otherwise it is checked and true is sent.
        // For the Wi-Fi switch itself, the value sent is its own checked state.
        if (!wifiButtonRelated) {
            // on available button changing
            otherSwitchNeedRollback.element = true
            if (canFaceTime) {
                findViewById<SwitchButton>(R.id.switch_wifi_only).setCheckedNoEvent(false)
            } else {
                findViewById<SwitchButton>(R.id.switch_wifi_only).setCheckedNoEvent(true)
                canFaceTimeOnlyWifi = true
            }
        } else {
            canFaceTimeOnlyWifi = wifiOnlyChecked
        }

        val currentBind = AppConfig.getCurrentDeviceBind()
        // The request body carries the serial number and both flags as bare JSON boolean literals.
        accessDeviceWithUserPermissionCheck(
            request = ZenvafenApi.setFaceTimeOptions.api
                .request("{" +
                        "\"Serialnumber\":\"${currentBind.Serialnumber}\"," +
                        "\"CanFaceTime\":$canFaceTime," +
                        "\"CanFaceTimeOnlyWifi\":$canFaceTimeOnlyWifi" +
                        "}"),
            callback = this.createActivityProxy<ZenvafenApi.ResultCallback<String>>(object : ZenvafenApi.ResultCallback<String>() {
            // Dismisses loading. If isRollbackInit holds true, it puts back the other switch:
            // isChecked goes to the availability switch and isChecked1 to the Wi-Fi switch. An
            // AccessDeviceFailException skips the failure dialog.
            private fun rollbackOnError(buttonView: SwitchButton, thizActivity: FaceTalkSetupActivity, isRollbackInit: Ref.BooleanRef, isChecked: Boolean, isChecked1:Boolean, error: Throwable?) {
                buttonView.toggleNoEvent()

                thizActivity.dismissLoading()

                // 复原另一个状态值
                if (isRollbackInit.element) {
                    if (buttonView == thizActivity.findViewById<SwitchButton>(R.id.switch_wifi_only)) {
                        thizActivity.findViewById<SwitchButton>(R.id.switch_available).setCheckedNoEvent(isChecked)
                    } else {
                        thizActivity.findViewById<SwitchButton>(R.id.switch_wifi_only).setCheckedNoEvent(isChecked1)
                    }
                }

                if (error is AccessDeviceFailException) return

                thizActivity.showSimpleDialogTips(R.string.dialog_title_failed, R.string.notification_setting_failed, R.string.dialog_ok)
            }

            @Override
            override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                // Success needs the base check to pass and data to equal one fixed server string
                // exactly. Because && short-circuits, response!! is reached only after the base
                // check.
                return super.isValidResponse(response) && (response!!.data == "命令提交成功")
            }

            @Override
            override fun handleFailure(call: ApiCall?, error: Throwable?) {
                super.handleFailure(call, error)

                // The lock is cleared before the UI work is posted, so the button can be toggled
                // again as soon as the failure is known.
                buttonView.clearRequestLock()

                ThreadPools.mainExecutor.execute {
                    // The canFaceTime and wifiOnlyChecked values captured when the submit was made
                    // are what rollbackOnError would restore.
                    rollbackOnError(buttonView, this@FaceTalkSetupActivity,
                        otherSwitchNeedRollback, canFaceTime, wifiOnlyChecked, error)
                }
            }

            @Override
            override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                buttonView.clearRequestLock()
                dismissLoading()

                // On success, the cached config stores the two flags that were sent, and the bind
                // is saved. Otherwise a failure dialog is shown.
                if (isValidResponse(response)) {
                    currentBind.Dev?.SHX520Device_Config?.CanFaceTime = canFaceTime
                    currentBind.Dev?.SHX520Device_Config?.CanFaceTimeOnlyWifi = canFaceTimeOnlyWifi
                    AppConfig.put(AppConfig.ConfigKey.currentDeviceBind,currentBind)

                    showSimpleDialogTips(R.string.dialog_title_success, R.string.notification_setting_success, R.string.dialog_ok)
                } else {
                    // rollback on response failed
                    buttonView?.toggleNoEvent()
                    if (otherSwitchNeedRollback.element) {
                        findViewById<SwitchButton>(R.id.switch_wifi_only).setCheckedNoEvent(wifiOnlyChecked)
                    }

                    showSimpleDialogTips(R.string.dialog_title_failed, R.string.notification_setting_failed, R.string.dialog_ok)
                }

            }
        })
        )
    }

    @Override
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // When tryLock reports true the toggle is dropped. Otherwise the lock is cleared when the
        // request completes or fails.
        if (buttonView!!.tryLock()) return

        // Both switches' states are read after the toggle. For example, turning the availability
        // switch on clears the Wi-Fi switch and sends CanFaceTime true with CanFaceTimeOnlyWifi
        // false.
        submitFaceTalkOptions(findViewById<SwitchButton>(R.id.switch_wifi_only).isChecked,
            findViewById<SwitchButton>(R.id.switch_available).isChecked, buttonView as SwitchButton)
    }


}
