/*
 * Callback notified when a message is received or updated.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.BaseTMessage

public interface MessageCallback{

    fun onMessageReceived(baseTMessage: BaseTMessage)
    fun onMessageUpdated(baseTMessage: BaseTMessage)
}
