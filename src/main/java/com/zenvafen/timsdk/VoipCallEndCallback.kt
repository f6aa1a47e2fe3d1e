/*
 * Reports a call end to the global VoIP listener as Voip_Call_End, passing the server's resultCode
 * whatever the code or result.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.VoipCmd

internal class VoipCallEndCallback(private val callId: String, private val isVideoCall: Boolean, private val endCode: Int) : RequestCallback<Any>() {

    override fun onResult(resultCode: Int, result: Any?) {
        TimSdk.globalVoipListener.onCallStateChanged(callId, isVideoCall, endCode, VoipCmd.Voip_Call_End, resultCode)
    }
}
