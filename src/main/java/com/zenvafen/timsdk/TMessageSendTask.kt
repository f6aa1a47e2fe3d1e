/*
 * Wraps a chat message into an MQTT Send_Group_Message or Send_User_Message command, chosen by
 * whether it is a group message. The message's msgId is reused as forceMsgId, and the callback is
 * passed through.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage

internal class TMessageSendTask(
    private val msgSendCallback: ResultCallback<Any?>,
    private val message: TChatMessage
) :
    Function0<Unit> {
    override fun invoke() {
        val customMessage: MqttCustomMessage = MqttCustomMessage()
        customMessage.cmd = if (message is TGroupChatMessage) "Send_Group_Message" else "Send_User_Message"
        customMessage.forceMsgId = message.msgId
        customMessage.setRawData("{\\\"msgContext\\\":" + message + "}")
        TimSdk.sendMqttMessage(customMessage, this.msgSendCallback)
    }
}
