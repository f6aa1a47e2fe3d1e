/*
 * Resets the SDK's login and session state, so the next login starts from nothing.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.TSessionManager

object TimState {
    @JvmStatic
    fun reset() {
        MqttLoginServer.onLogout2()
        TSessionManager.resetSessionState()
    }
}
