/*
 * Callback for custom messages, delivered with their content and a Date.
 */
package com.zenvafen.timsdk

import java.util.Date

interface CustomMessageListener {
    /**
     * [data]消息的具体内容为 [MqttCustomMessage] 类型
     */
    fun onCustomMessage(data: MqttCustomMessage, time: Date)
}
