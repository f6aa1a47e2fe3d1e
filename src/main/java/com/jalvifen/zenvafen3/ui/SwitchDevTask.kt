/*
 * Handles the outcome code of one device-switch attempt and drives the retry loop. Result 0 shows
 * the fragment for the now-current device, refreshes the device list and friends, and reloads the
 * page 150 ms later. Result 1 clears the title and device UI and shows a no-allowed-device tip.
 * Result -1 retries the switch through mainActivity until the third call. The attempt counter and
 * the task reference are Ref holders shared with the caller, so their values persist across
 * retries.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.fragments.BasicPermissionUserMainFragment
import com.jalvifen.zenvafen3.ui.fragments.MainFragment
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

class SwitchDevTask(
    private val testCount: Ref.IntRef,
    private val dialog: ZenvafenStyleDialog,
    private val activity: MainActivity,
    private val mainActivity: MainActivity,
    private val willSelectedDevice: String,
    private val isForceSwitchDev: Boolean,
    private val switchDevTask: Ref.ObjectRef<((Int) -> Unit)?>,
) : Function1<Int, Unit> {

    override fun invoke(result: Int) {
        // Counts every call, whatever the result, so the -1 branch below sees the total number of
        // attempts; two failed calls followed by a third failure give count 3.
        testCount.element++
        val count = testCount.element
        when (result) {
            0 -> {
                MainActivity.setDeviceChanged(true)
                dialog.dismissAllowingStateLoss()
                val fragment = activity.pickFragment(AppConfig.getCurrentDeviceBind())
                if (fragment != null) {
                    activity.replaceFragment(fragment)
                }
                val currentFragment = activity.getCurrentFragment()
                if (currentFragment is MainFragment) {
                    currentFragment.updateDeviceList()
                    currentFragment.setShowEditChildInfoTips(true)
                } else {
                    activity.refreshDeviceAdapter(true)
                }
                // Deferred 150 ms on the main handler, so the reload reads whichever fragment is
                // current when it runs.
                ThreadPools.mainExecutor.handler.postDelayed({ reloadCurrentPage(activity) }, 150L)
                activity.refreshCurrentDeviceInfo()
            }

            1 -> {
                activity.setTitleText("")
                activity.refreshDeviceAdapter(true, true)
                val currentFragment = activity.getCurrentFragment()
                when (currentFragment) {
                    is MainFragment -> currentFragment.resetButtons()
                    is BasicPermissionUserMainFragment -> currentFragment.loadDeviceIcon("")
                }
                dialog.dismissAllowingStateLoss()
                activity.showNoAllowedDevTips()
            }

            -1 -> {
                // Only exactly 3 ends the loop: the dialog is closed and a tip is shown whose
                // listener logs out on a forced switch; any other count retries.
                if (count == 3) {
                    dialog.dismissAllowingStateLoss()
                    activity.showSimpleDialogTips(
                        R.string.common_hint,
                        R.string.label_no_usable_device_tips,
                        R.string.common_know,
                        ForceSwitchDialogListener(isForceSwitchDev)
                    )
                } else {
                    // Retries with the function currently held in switchDevTask, which must be
                    // non-null here or the call throws.
                    mainActivity.switchDeviceTask(
                        willSelectedDevice, isForceSwitchDev, false, dialog, switchDevTask.element!!
                    )
                }
            }
        }
    }

    companion object {
        private fun reloadCurrentPage(activity: MainActivity) {
            val currentFragment = activity.getCurrentFragment()
            if (currentFragment != null) {
                currentFragment.onDeviceChanged(AppConfig.getCurrentDeviceBind(), isForced = true, isSwitched = true)
            }
        }
    }
}
