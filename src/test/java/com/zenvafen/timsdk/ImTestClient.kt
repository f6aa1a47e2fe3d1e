package com.zenvafen.timsdk

import com.jalvifen.zenvafen3.ParentSession

/**
 * Only for the fallback of ../shared/checks' drivers when the app's own IM link is down (a job run
 * that way does not pass there); no project test uses it. [playServer] is taken and not used: the
 * server stand-in answers.
 */
class ImTestClient(user: String, deviceId: String, @Suppress("UNUSED_PARAMETER") playServer: Boolean = false) {
    private val client = ParentSession.connectIm("U_$user", deviceId)

    fun close() = client.disconnect()
}
