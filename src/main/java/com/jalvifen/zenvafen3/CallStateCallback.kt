/*
 * Receives system call-state changes through the TelephonyCallback API on Android 12 and later,
 * forwards each state code to TimSdk and then logs it.
 */
package com.jalvifen.zenvafen3

import android.os.Build
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog

@RequiresApi(Build.VERSION_CODES.S)
class CallStateCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {

    override fun onCallStateChanged(state: Int) {
        TimSdk.onSystemCallStateChanged(state)
        TimSdkLog.logger.log(msg = "onSysCallStateChanged state $state")
    }

}
