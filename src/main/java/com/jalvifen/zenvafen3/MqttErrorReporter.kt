/*
 * Receives errors caught inside the Paho MQTT service, prints each stack trace and reports it to
 * CrashManager wrapped in a RuntimeException.
 */
package com.jalvifen.zenvafen3

import com.jalvifen.zenvafen3.debug.CrashManager
import org.eclipse.paho.android.service.MqttTraceHandler

class MqttErrorReporter : MqttTraceHandler {
    override fun traceDebug(tag: String?, message: String?) {}

    override fun traceError(tag: String?, message: String?) {}

    override fun traceException(tag: String?, message: String?, e: Exception?) = catchBug(e)

    fun catchBug(e: Throwable?) {

        e?.printStackTrace()
        CrashManager.report(
            RuntimeException(
                "MqttAndroidException",
                e
            )
        )

    }
}
