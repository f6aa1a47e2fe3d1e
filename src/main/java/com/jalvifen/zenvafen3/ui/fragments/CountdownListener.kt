/*
 * Drives the 60-second wait after a locate request is accepted. Each tick shows the seconds left
 * on the locate button unless silent, and at 15 s it calls updateDevLocationOf for the device. On
 * finish it restores the button and screen state, and hands the bind to fragment.onDeviceChanged
 * if the bind holds a fresh GPS fix. Otherwise it logs the failure and, unless silent, shows the
 * locate-fail dialog.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.widgets.StatedButton

class CountdownListener(
    private val silent: Boolean,
    private val button: StatedButton?,
    private val fragment: MainFragment,
    private val serialNumber: String,
    private val startElapsedMs: Long,
    private val gpsTimeMs: Long
) : MyAppJavaMemoryTools.MyCountDownTimer.TickCallback {

    /**
     * Set once the 15-second mark is handled, so the call runs at most once even if two ticks land
     * in the same whole second.
     */
    private var warningSent = false

    override fun onTick2(millisUntilFinished: Long) {
        if (!silent) {
            button?.text = (millisUntilFinished / 1000).toString()
        }
        val secondsLeft = millisUntilFinished / 1000
        if (!warningSent && secondsLeft == 15L) {
            warningSent = true
            fragment.updateDevLocationOf(serialNumber, null)
        }
    }

    override fun onFinish() {
        button?.text = ""
        if (fragment.isLocatingDevice
            && !fragment.isLocatingAllDevices
            && !fragment.isLocatingUser
        ) {
            // Keep-screen-on is given up here only when locating this one device, not all devices
            // or the user.
            ScreenWakeManager.makeScreenNotAlwaysOn(fragment.baseActivity!!, 10_000)
        }

        if (fragment.isLocatingDevice && button != null) {
            val container = fragment.requireView().findViewById<FrameLayout>(R.id.container_locate_dev)
            val bg = BitmapUtils.createStateDrawable(ContextCompat.getDrawable(fragment.appActivity, R.drawable.mark_btn_locate_dev)!!)
            container.setBackgroundCompat(bg)
        }

        // Silent runs always go on to the fix check, while a visible run stops here if locating
        // was already ended elsewhere.
        if (!fragment.isLocatingDevice && !silent) return
        fragment.setLocatingDevice(false)
        button?.let {
            val container = fragment.requireView().findViewById<FrameLayout>(R.id.container_locate_dev)
            container.postponeRunnable(250)
        }

        AppConfig.getCurrentDeviceBind()?.let { bind ->
            if (bind.Serialnumber == serialNumber) {
                val dev = bind.Dev
                if (((if (dev != null) dev.lastUpdateTime else 0L) - startElapsedMs) > 0L) {
                    val newGpsTime = bind.Dev!!.LastLocation.gpsTime!!.getTime()
                    val systemTime = SystemTimeAdjuster.computeSynchronizedTime()
                    // The fix must be at most 60 s old by synchronized time and newer than the one
                    // seen at start: start fix 1000, new fix 50000 and now 100000 give 50000 ≤
                    // 60000 and 50000 > 1000, a success.
                    if (systemTime - newGpsTime <= 60_000 && newGpsTime > gpsTimeMs) {
                        fragment.onDeviceChanged(bind)
                        return
                    }
                }
            }
        }

        fragment.logger.error(fragment.logTag, "locateDevice 60秒后没有接收到定位消息，定位失败")
        if (!silent) {
            fragment.baseActivity?.showSimpleDialogTips(
                R.string.dialog_tips_title, R.string.locate_device_fail,
                R.string.dialog_button_close, LocateFailDialogCallback(fragment)
            )?.apply {
                getWhyButton()?.apply {
                    setText(R.string.dialog_button_why)
                    gravity = Gravity.CENTER
                }
            }
        }
    }
}
