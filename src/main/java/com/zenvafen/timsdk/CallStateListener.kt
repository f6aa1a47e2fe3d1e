/*
 * Callback for call state changes, where isAutoAnswer defaults to false when omitted.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.VoipCmd

interface CallStateListener {

    /**
     * 当通话状态改变时调用
     */
    fun onCallStateChanged(id: String, isCaller: Boolean, state: Int, cmd: VoipCmd, reason: Int, isAutoAnswer: Boolean = false)
}
