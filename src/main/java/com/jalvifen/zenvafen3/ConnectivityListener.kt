/*
 * Reacts to the log switch broadcast by turning request logging and debug logging on or off
 * together, so both always end in the same state.
 */
package com.jalvifen.zenvafen3

import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.TimBroadcastReceiver
import com.jalvifen.zenvafen3.utils.DebugLog

class ConnectivityListener : TimBroadcastReceiver.LogSwitchListener {

    override fun onLogSwitchChanged(enable: Boolean) {
        RequestSender.logEnabled = enable
        if (enable) {
            DebugLog.enable()
        } else {
            DebugLog.disable()
        }
    }

}
