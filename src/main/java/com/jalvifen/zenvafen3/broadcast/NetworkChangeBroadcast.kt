/*
 * The app-wide broadcast sent when the network turns good or bad; its extra IsRealTime tells a
 * change seen as it happened.
 */
package com.jalvifen.zenvafen3.broadcast

object NetworkChangeBroadcast {
    const val action = "com.jalvifen.zenvafen3.ACTION_NETWORK_CHANGED"
}
