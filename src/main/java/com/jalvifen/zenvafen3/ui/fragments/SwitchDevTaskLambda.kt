/*
 * Handles each result code of a device switch attempt. On -1 it retries through
 * mainActivity.switchDeviceTask and passes along the handler stored in switchDevTask1, so every
 * retry reports back to the same counter. On 1 it resets the fragment's title, map and locate
 * state and shows the no-allowed-device tips. On 0 it closes the dialog and reloads the fragment
 * for the current device. The shared testCount outlives each call and counts every invocation.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.MainActivity
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton
import kotlin.jvm.internal.Ref

internal class SwitchDevTaskLambda(
    private val testCount: Ref.IntRef,
    private val dialog: ZenvafenStyleDialog,
    private val fragment: MainFragment,
    private val mainActivity: MainActivity,
    private val willSelectedDevice: String,
    private val isForceSwitchDev: Boolean,
    private val switchDevTask1: Ref.ObjectRef<((Int) -> Unit)?>
) : (Int) -> Unit {
    override fun invoke(input: Int) {
        // The counter goes up before the flag is checked, so every result counts toward the limit.
        // For example, with three -1 results in a row, the counts are 1 and 2 for the two retries
        // and 3 for the giving-up dialog.
        val count = ++testCount.element
        val flag = input
        when {
            flag == -1 -> {
                // Retry the switch, giving up with a dialog on the third attempt
                if (count == 3) {
                    dialog.dismissAllowingStateLoss()
                    val initOnClick = SwitchDevTaskDialogListener(isForceSwitchDev)
                    fragment.baseActivity?.showSimpleDialogTips(
                        R.string.app_not_responding_title,
                        R.string.addMinutesValidationError,
                        R.string.app_not_responding_button,
                        initOnClick
                    )
                } else {
                    // The retry reads switchDevTask1.element, which must be set before any -1
                    // arrives, or the non-null assertion throws.
                    mainActivity.switchDeviceTask(
                        willSelectedDevice,
                        isForceSwitchDev,
                        false,
                        dialog,
                        (switchDevTask1.element)!!
                    )
                }
            }
            // Each locate mode that is still active is called again with its button, which is
            // looked up from the fragment's view and is null once that view is gone.
            flag == 1 -> {
                (fragment.baseActivity as? MainActivity)?.setTitleText("")
                (fragment.baseActivity as? MainActivity)?.refreshDeviceAdapter(true, true)
                MainFragment.setLastClickedId(fragment, -1)
                if (fragment.isLocatingUser) {
                    fragment.locateUser(fragment.view?.findViewById<StatedButton>(R.id.btn_locate_user))
                }
                if (fragment.isLocatingDevice) {
                    fragment.locateDevice(fragment.view?.findViewById<StatedButton>(R.id.btn_locate_dev))
                }
                if (fragment.isLocatingAllDevices) {
                    fragment.locateAllDevices(fragment.view?.findViewById<StatedButton>(R.id.btn_locate_all_devices))
                }
                // The map is cleared and the dialog dismissed before the tips appear, and the cast
                // to MainActivity is not a safe cast.
                fragment.googleMap?.clear()
                dialog.dismissAllowingStateLoss()
                (fragment.baseActivity as MainActivity).showNoAllowedDevTips()
            }
            flag == 0 -> {
                dialog.dismissAllowingStateLoss()
                fragment.updateDeviceList()
                fragment.showEditChildInfoTips = true
                val currentDeviceBind = AppConfig.getCurrentDeviceBind()
                // The device comes from AppConfig rather than from willSelectedDevice, so the
                // fragment follows whatever device is stored as current.
                fragment.onDeviceChanged(currentDeviceBind, true, false, true)
            }
        }
    }
}
