/*
 * Forwards method calls to one handler that the host installs through setCompatHandler. The
 * handler decides how a named method is called on a target. Until one is installed, each call logs
 * an error and returns null.
 */
package com.zenvafen.timsdk.utils

import com.zenvafen.timsdk.TimSdkLog

class AndroidPlatformCompatHandler {

    companion object {
        private var compatHandler: CompatHandler? = null

        fun <T, R> callCompatMethod(
            targetClass: Class<T>,
            target: T,
            targetMethod: String,
            vararg params: Any?
        ): R? {
            if (compatHandler == null) {
                TimSdkLog.e(msg = "AndroidPlatformCompatHandler.mCompatHandler == null!!!")
            }
            return compatHandler?.invokeMethod(targetClass, target, targetMethod, *params)
        }

        fun setCompatHandler(mCompatHandler: CompatHandler) {
            compatHandler = mCompatHandler
        }
    }

    /**
     * Receives the target's class, the instance, the method name and the arguments. It returns the
     * result as R, or null.
     */
    interface CompatHandler {
        fun <T, R> invokeMethod(
            targetClass: Class<T>,
            target: T,
            methodName: String,
            vararg params: Any?
        ): R?
    }
}
