/*
 * Handles the server reply to a locate request for one device. A reply of "0" marks the bound
 * device online, switches the locate button to its pressed look showing 60, and starts a
 * MyCountDownTimer driven by CountdownListener, which decides the final outcome. A reply of "1"
 * ends locating and, unless silent, shows the device-offline dialog. Any other reply, or an
 * invalid response, goes through handleFailure. Locating state is kept in MainFragment flags that
 * the countdown also reads and clears.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.SystemClock
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.widgets.StatedButton

class LocateCallback(
    private val button: StatedButton?,
    private val fragment: MainFragment,
    private val silent: Boolean,
    private val serialNumber: String
) : ZenvafenApi.ResultCallback<String>() {

    /**
     * Also reached from onSuccess with a null throwable for invalid or unknown replies. It resets
     * the button container and releases keep-screen-on when only this device was being located. It
     * then posts the error dialog to the main thread through a fragment proxy.
     */
    override fun handleFailure(call: ApiCall?, e: Throwable?) {
        super.handleFailure(call, e)
        button?.let {
            fragment.view
                ?.findViewById<FrameLayout>(R.id.container_locate_dev)
                ?.postponeRunnable(250)
        }

        if (fragment.isLocatingDevice
            && !fragment.isLocatingAllDevices
            && !fragment.isLocatingUser
        ) {
            ScreenWakeManager.makeScreenNotAlwaysOn(fragment.baseActivity!!, 10_000)
        }

        // Silent requests leave the locating flag as it is.
        if (!silent) fragment.setLocatingDevice(false)
        Schedulers.mainExecutor.execute(
            fragment.createFragmentProxy {
                showLocateErrorDialog(silent, fragment)
            }
        )
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
        fragment.baseActivity?.dismissLoading()
        if (isValidResponse(response)) {
            when (response!!.data) {
                "0" -> {
                    // A silent request always starts the countdown, while a visible one starts it
                    // only if locating has not been ended meanwhile.
                    if (silent || fragment.isLocatingDevice) {
                        // The accepted request marks the stored device online with a refreshed
                        // update time and writes the bind back to AppConfig.
                        AppConfig.getCurrentDeviceBind()?.let { bind ->
                            bind.Dev?.let { dev ->
                                dev.lastLocation.isOnline = true
                                dev.refreshUpdateTime()
                                AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind)
                            }
                        }
                        if (!silent && button != null) {
                            val container = fragment.requireView().findViewById<FrameLayout>(R.id.container_locate_dev)
                            val bg = BitmapUtils.createStateDrawable(ContextCompat.getDrawable(fragment.appActivity, R.drawable.mark_btn_locate_dev_pressed)!!)
                            container.setBackgroundCompat(bg)
                            button.text = "60"
                        }

                        // The start time and the last known GPS fix time (0 when there is none)
                        // are captured now, so CountdownListener can tell a new fix from the old
                        // one.
                        val startElapsed = SystemClock.elapsedRealtime()
                        val lastGpsTime = AppConfig.getCurrentDeviceBind()?.Dev?.LastLocation?.gpsTime?.time ?: 0L

                        // 60_000 ms in total with 1_000 ms ticks, so the button counts down from
                        // 60; the timer is stored on the fragment so it stays reachable from
                        // there.
                        fragment.countDownTimer = MyAppJavaMemoryTools.MyCountDownTimer(
                            60_000,
                            1_000,
                            InnerClassHelper.createProxyInnerClassInstance(
                                true,
                                fragment.appActivity,
                                CountdownListener(
                                    silent, button, fragment, serialNumber,
                                    startElapsed, lastGpsTime
                                )
                            )
                        )
                        fragment.countDownTimer?.start()
                    }
                }

                "1" -> {
                    // Same keep-screen-on release rule as in handleFailure and
                    // CountdownListener.onFinish.
                    if (fragment.isLocatingDevice
                        && !fragment.isLocatingAllDevices
                        && !fragment.isLocatingUser
                    ) {
                        ScreenWakeManager.makeScreenNotAlwaysOn(fragment.baseActivity!!, 10_000)
                    }

                    fragment.view
                        ?.findViewById<FrameLayout>(R.id.container_locate_dev)
                        ?.postponeRunnable(250)
                    fragment.setLocatingDevice(false)

                    if (!silent) {
                        fragment.baseActivity?.showSimpleDialogTips(
                            R.string.dialog_tips_title, R.string.device_offline_tips,
                            R.string.dialog_button_close,
                            DeviceOfflineDialogCallback(fragment)
                        )?.apply {
                            getWhyButton()?.apply {
                                setText(R.string.dialog_button_how_to_fix)
                                gravity = Gravity.CENTER
                            }
                        }
                    }
                }

                else -> {
                    handleFailure(call, null)
                }
            }
        } else {
            handleFailure(call, null)
        }
    }

    /**
     * Shows the generic error dialog only for visible requests, dismissing any loading indicator
     * first.
     */
    private fun showLocateErrorDialog(silent: Boolean, fragment: MainFragment) {
        if (!silent) {
            fragment.baseActivity?.dismissLoading()
            fragment.baseActivity?.showSimpleDialogTips(R.string.dialog_error_title, R.string.change_device_tips)
        }
    }
}
