/*
 * Parks MQTT requests during a re-login and settles them once the login result is known. Requests
 * are kept in insertion order, keyed by command plus data.
 */
package com.zenvafen.timsdk

open class PendingRequestQueue {

    private val pendingRequests = linkedMapOf<String, InterceptedRequest>()

    /**
     * Acts only when both curUserId and deviceImei are set. It answers the callback with -9 right
     * away and returns true so the caller stops sending.
     */
    open fun <R> holdRequestIfUnlogged(interceptedMessage: MqttCustomMessage, callback: ResultCallback<R>?): Boolean {

        if (!TimSdk.curUserId.isNullOrEmpty() && !TimSdk.deviceImei.isNullOrEmpty()) {
            TimSdkLog.logger.warn(msg = "重新登录之后在处理之前的请求：${interceptedMessage}")
            // 发送消息类的请求不缓存
            if ("Send_User_Message" != interceptedMessage.cmd && "Send_Group_Message" != interceptedMessage.cmd && "Send_System_Message_Batch" != interceptedMessage.cmd){
                // The same cmd and data replaces the earlier entry, so only the latest callback
                // for that key is kept.
                pendingRequests["${interceptedMessage.cmd}_${interceptedMessage.data}"] = InterceptedRequest(interceptedMessage, callback)
            }
            callback?.onResult(ResponseCode.Result_OnLoging, null)
            return true
        }
        return false
    }

    fun flushPending(loginResut: Int) {
        // A result of 20001 drops every held request without calling back, 10000 resends each one,
        // and any other code is passed to each callback as its error.
        if (loginResut != 20001) {
            pendingRequests.forEach {
                val (msg, requestCallback) = it.value
                // Skips callbacks that have already delivered a result so that they don't answer
                // twice.
                if (requestCallback == null || !requestCallback.isConresumed) {
                    if (loginResut == ResponseCode.Result_OK) {
                        TimSdkLog.logger.warn(msg = "重新登录成功，开始处理之前的请求")
                        TimSdk.sendMqttMessage(msg, requestCallback)
                    } else {
                        requestCallback?.onResult(loginResut, null)
                    }
                }
            }
        }
        // The queue is emptied after every flush, whatever the result.
        pendingRequests.clear()
    }

    data class InterceptedRequest(val msg: MqttCustomMessage, val requestCallback: ResultCallback<*>?)
}
