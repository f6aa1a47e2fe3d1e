/*
 * Reports a call end to the global VoIP listener as Voip_Call_End, passing the server's resultCode
 * whatever the code or result, and takes the call out of VoipService, which records it.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.VoipCmd

internal class VoipCallEndCallback(private val callId: String, private val isVideoCall: Boolean, private val endCode: Int) : RequestCallback<Any>() {

    override fun onResult(resultCode: Int, result: Any?) {
        TimSdk.globalVoipListener.onCallStateChanged(callId, isVideoCall, endCode, VoipCmd.Voip_Call_End, resultCode)
        if (VoipService.getCurrentCall()?.callId == callId) VoipService.sendVoipState(callId, false, endCode, false, true)
    }
}
