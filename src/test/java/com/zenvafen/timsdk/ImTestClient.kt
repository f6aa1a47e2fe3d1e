package com.zenvafen.timsdk

import com.jalvifen.zenvafen3.ParentSession

/**
 * Named only because ../shared/checks' drivers import it as their fallback when the app's own IM link
 * is down; no test code plays that link, so it fails as ParentSession.connectIm does.
 */
class ImTestClient(user: String, deviceId: String, @Suppress("UNUSED_PARAMETER") playServer: Boolean = false) {
    private val client = ParentSession.connectIm("U_$user", deviceId)

    fun close() = client.disconnect()
}
