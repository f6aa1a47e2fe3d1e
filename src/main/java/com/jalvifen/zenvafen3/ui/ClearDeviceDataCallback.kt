/*
 * Wipes locally stored device data, then closes the loading indicator and shows a tip dialog.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.utils.ThreadPools

internal class ClearDeviceDataCallback(
    private val activity: SettingsActivity
) : (Long) -> Unit {
    override fun invoke(time: Long) {
        try {
            val db = AppDatabase.getInstance(activity.thisActivity)
            // The tables are cleared one by one; an exception stops the remaining deletes and its
            // stack trace is printed, but it does not block the dialog below.
            db.getPedometerDataDayDao().deleteAll()
            db.getLockScreenRecordDao().deleteAll()
            db.getWatchSmsDao().deleteAll()
            db.getWatchCallLogDao().deleteAll()
            db.getImContactDao().deleteAll()
            db.getPedometerDataDetailDao().deleteAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This runs whether or not the deletes succeeded.
        ThreadPools.execute {
            activity.dismissLoading()
            activity.showSimpleDialogTips(
                R.string.android_app_tips,
                R.string.qutui_club42,
                R.string.android_ota_confirm
            )
        }
    }
}
