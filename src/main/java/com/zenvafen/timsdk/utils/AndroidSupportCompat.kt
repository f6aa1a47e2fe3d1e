/*
 * Looks up ContextCompat.checkSelfPermission once by reflection, preferring the support library
 * class and falling back to the androidx one. It then calls whichever was found. If neither is
 * found, calls do not throw but return 0.
 */
package com.zenvafen.timsdk.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.zenvafen.timsdk.TimSdkLog
import java.lang.reflect.Method

class AndroidSupportCompat {

    companion object {

        private var checkSelfPermissionMethod: Method? = null

        /**
         * Runs once, on first use of the companion.
         */
        init {
            checkSelfPermissionMethod = try {
                Class.forName("android.support.v4.content.ContextCompat")
                    .getDeclaredMethod("checkSelfPermission", Context::class.java, String::class.java)
            } catch (e: Exception) {
                TimSdkLog.e(msg = "No Found Class: android.support.v4.content.ContextCompat")
                null
            }
            try {
                // The androidx class is tried only when the support library lookup failed.
                if (checkSelfPermissionMethod == null) {
                    checkSelfPermissionMethod = ContextCompat::class.java
                        .getDeclaredMethod("checkSelfPermission", Context::class.java, String::class.java)
                }
            } catch (e: Exception) {
                TimSdkLog.e(msg = "No Found Class: androidx.core.content.ContextCompat")
            }
            if (checkSelfPermissionMethod == null) {
                TimSdkLog.e(msg = "AndroidSupportXCompat init fail!!!")
            }
        }


        fun checkSelfPermission(context: Context, permission: String): Int {
            return try {
                // The method is static, so it is invoked with a null receiver. An unresolved
                // method makes !! throw. That exception, like any other failure here, is caught
                // and gives 0.
                checkSelfPermissionMethod!!.invoke(null, context, permission) as Int
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
        }
    }
}
