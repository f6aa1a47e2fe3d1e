/*
 * Reports the reject command's result, success or failure alike, to the global VoIP listener as a
 * Voip_Call_Reject event, and takes the call out of VoipService, which records it.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.VoipCmd

class VoipCallRejectCallback(
    private val callId: String,
    private val mediaType: Int
) :
    ResultCallback<Any?>() {
    override fun onResult(code: Int, data: Any?) {
        TimSdk.globalVoipListener.onCallStateChanged(this.callId, true, this.mediaType, VoipCmd.Voip_Call_Reject, code)
        if (VoipService.getCurrentCall()?.callId == callId) VoipService.sendVoipState(callId, false, mediaType, false, true)
    }
}
