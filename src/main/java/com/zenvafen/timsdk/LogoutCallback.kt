/*
 * Tears down session state after logout, whatever the result code. The connect state becomes -3,
 * pending offline messages are flushed with 20001, unread records, sessions and caches are
 * cleared, credentials are emptied, and queued main-thread work is dropped.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.TSessionManager

class LogoutCallback : ResultCallback.ResultHandler<Any?> {
    override fun handle(code: Int, data: Any?): Any? {
        Logger.info(msg = "已注销登录")
        TimSdk.lastConnectState = -3

        TimSdk.offlineMessageHandler?.flushPending(20001)

        MqttLoginServer.onLogout2()
        // The records are cleared through the existing instance before the reference is set to
        // null below.
        TSessionManager.peekUnReadMsgStateRecord()?.clearAllUnReadMsgRecord()
        VoipService.setCurrentCall(null)

        TSessionManager.unReadMsgStateRecord = null
        TimSdk.lastActiveTime = 0L
        TimSdk.lastSyncTime = 0L
        TimSdk.imUserCache.clear()
        TSessionManager.clearSessions(true, true)
        TimSdk.clearCaches()
        TimSdk.clientId = ""
        TimSdk.loginToken = ""
        TimSdk.deviceImei = ""
        TimSdk.mainHandler.removeCallbacksAndMessages(null)
        return data
    }
}
