/*
 * Acts as a compat handler that answers only a getCallStateForSubscription request on
 * TelephonyManager, reading that property from the given object. Any other class or method name
 * yields null.
 */
package com.jalvifen.zenvafen3

import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import com.zenvafen.timsdk.utils.AndroidPlatformCompatHandler

class TelephonyCallStateProvider : AndroidPlatformCompatHandler.CompatHandler {
    @RequiresApi(31)
    override fun <T, R> invokeMethod(
        targetClass: Class<T>,
        target: T,
        targetMethod: String,
        vararg params: Any?
    ): R? {
        return if (targetClass == TelephonyManager::class.java && targetMethod == "getCallStateForSubscription") {
            (target as? TelephonyManager)?.callStateForSubscription?.let {
                // The cast to R is unchecked, so callers must expect the call state as an Int.
                it as? R
            }
        }else {
            null
        }
    }
}
