/*
 * Receives errors caught inside the Paho MQTT service, prints each stack trace and reports it to
 * CrashManager wrapped in a RuntimeException.
 */
package com.jalvifen.zenvafen3

import com.jalvifen.zenvafen3.debug.CrashManager
import org.eclipse.paho.android.service.MqttService

class MqttErrorReporter : MqttService.MqttBugCatcher{
    override fun catchBug(e: Throwable?) {

        e?.printStackTrace()
        CrashManager.report(
            RuntimeException(
                "MqttAndroidException",
                e
            )
        )

    }
}
