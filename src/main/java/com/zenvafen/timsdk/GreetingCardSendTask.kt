/*
 * Sends a greeting card as a direct chat message over MQTT. The card is serialized into the
 * message content first, so the message's string form embedded in rawData carries the card. The
 * callback receives the send result.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.TChatMessage

class GreetingCardSendTask(
    private val message: TChatMessage,
    private val card: GreetingCard,
    private val callback: ResultCallback<Any?>
) :
    Function0<Unit> {
    override fun invoke() {
        message.content =
            PushMessageHandler.getGson().toJson(card)

        val customMessage: MqttCustomMessage = MqttCustomMessage()
        customMessage.cmd = "Send_User_Message"
        customMessage.forceMsgId = message.msgId
        customMessage.setRawData("{\\\"msgContext\\\":" + message + "}")
        TimSdk.sendMqttMessage(customMessage, this.callback)
    }
}
