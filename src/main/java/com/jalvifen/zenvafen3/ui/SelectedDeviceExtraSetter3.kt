/*
 * Same as SelectedDeviceExtraSetter: stores the bound device's serial number, or null, under
 * Key_SelectedDevice.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import com.jalvifen.zenvafen3.config.AppConfig

internal object SelectedDeviceExtraSetter3 : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("Key_SelectedDevice", AppConfig.getCurrentDeviceBind()?.Serialnumber)
    }
}
