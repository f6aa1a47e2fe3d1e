/*
 * Holds SDK-wide names and an enabled switch as companion members, exposed to Java as static
 * fields and a static method.
 */
package com.zenvafen.timsdk

class SdkConstants {
    companion object {
        /**
         * Private and assigned only here, so isEnabled returns true.
         */
        private var enabled : Boolean = true

        @JvmStatic
        fun isEnabled() : Boolean {
            return enabled
        }

        @JvmField
        val serverTag = "im_server"

        @JvmField
        val dtiPrefix = "DTI"

        @JvmField
        val utiPrefix = "UTI"

        @JvmField
        val ituPrefix = "ITU"

        @JvmField
        val itdPrefix = "ITD"

        @JvmField
        val appName = "ZenvaFen4"
    }
}
