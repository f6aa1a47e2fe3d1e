/*
 * Supplies the value of AppConfig.getImei as this object's label.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.Labeled
import com.jalvifen.zenvafen3.config.AppConfig

class DeviceImeiProvider : Labeled {
    override val label: String get() = AppConfig.getImei()
}
