/*
 * Reads the pedometer task-completed notices kept in the config while the app could not show
 * them, so they can be dispatched once the app is in the foreground.
 */
package com.jalvifen.zenvafen3.business

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.iot.MqttCustomMessage

object WatchPedometerDataUtils {
    @JvmStatic
    fun getTaskCompletedMessages(): List<MqttCustomMessage> {
        return AppConfig.getList(AppConfig.ConfigKey.pedometerTaskCompletedRecordList, MqttCustomMessage::class.java)
            ?: emptyList()
    }
}
