/*
 * Sets a fixed state on each message it is given and always returns true.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.BaseTMessage

class UpdateMessageStateFunction(private val state: Int) : (BaseTMessage)-> Boolean {
    override fun invoke(message: BaseTMessage): Boolean {
        message.state = state
        return true
    }
}
