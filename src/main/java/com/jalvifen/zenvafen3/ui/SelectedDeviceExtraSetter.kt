/*
 * Puts the bound device's serial number under Key_SelectedDevice; when no device is bound, the
 * extra is stored as null.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import com.jalvifen.zenvafen3.config.AppConfig

internal object SelectedDeviceExtraSetter : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("Key_SelectedDevice", AppConfig.getCurrentDeviceBind()?.Serialnumber)
    }
}
