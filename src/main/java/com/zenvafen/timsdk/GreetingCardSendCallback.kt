/*
 * Records the outcome of a greeting card send on the card. Code 10000 sets state 2 and saves the
 * card to the database, and any other code sets state 3.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.TChatMessage

class GreetingCardSendCallback(
    private val card: GreetingCard,
    private val message: TChatMessage
) :
    ResultCallback.ResultHandler<Any?> {
    override fun handle(code: Int, data: Any?): Any? {
        if (code == ResponseCode.Result_OK) {
            this.card.state = 2
            Logger.info(msg = "sendGreetingCard 发送成功  " + this.message.msgId)
            IMDaoHelper.save(this.card)
        } else {
            Logger.error(msg = "sendGreetingCard 发送失败  " + this.message.msgId)
            this.card.state = 3
            // A failed state is only persisted on a watch. Elsewhere it stays on the in-memory
            // card.
            if (TimSdk.isWatch) {
                IMDaoHelper.save(this.card)
            }
        }
        return data
    }
}
