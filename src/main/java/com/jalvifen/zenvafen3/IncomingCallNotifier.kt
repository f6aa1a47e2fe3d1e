/*
 * Runs as a no-argument function that asks VoipService for a call record and does nothing when
 * there is none. When a record exists and the current activity is not the call screen but the app
 * is in the foreground, it cancels that call's notification and then starts VoipConverseActivity
 * with the record.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.VoipService
import com.zenvafen.timsdk.dao.DaoKeys
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.ui.VoipConverseActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils

// Opens the call screen for a pending call when the app is in the foreground.
object IncomingCallNotifier :()->Unit{

    override fun invoke() {
        var callRecord = VoipService.getExpiredCall()
        if(callRecord!=null){
            val activity = ActivityStackUtils.getCurrentActivity()
            if (null != activity) {
                if (activity !is VoipConverseActivity && ActivityStackUtils.isAppInForeground(activity)) {
                    if (activity is VoipConverseActivity && activity.isSameCall(callRecord, true)) {
                        return
                    }

                    // The notification id is looked up by callId, so the alert cancelled here is
                    // the one posted for this same call.
                    val noteId =
                        DaoKeys.helper.getTableName(callRecord.callId)

                    NotificationHelper.cancelNotification(noteId)

                    VoipConverseActivity.startVoipCall(activity, callRecord)
                }

            }
        }
    }

}
