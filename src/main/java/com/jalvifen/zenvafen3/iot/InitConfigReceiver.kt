/*
 * On any broadcast, whatever its action or extras, clears the engine's stored login messages.
 */
package com.jalvifen.zenvafen3.iot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InitConfigReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        MqttHelper.iotEngine.clearLoginMessages()
    }
}
