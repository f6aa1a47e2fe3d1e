/*
 * Callback that receives the new unread count whenever it changes.
 */
package com.zenvafen.timsdk

interface UnreadCountListener {
    fun onMqttConnectStateChanged(state: Int)
}
