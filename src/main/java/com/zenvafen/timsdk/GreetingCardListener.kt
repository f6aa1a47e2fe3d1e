/*
 * Callback interface that is handed each received greeting card.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.GreetingCard

/**
 *  用来接收贺卡
 */
interface GreetingCardListener {
    fun onGreetingCardReceived(greetingCard: GreetingCard)
}
