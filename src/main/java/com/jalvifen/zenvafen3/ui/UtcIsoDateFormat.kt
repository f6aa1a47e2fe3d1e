/*
 * Gives each thread its own SimpleDateFormat, because that class is not thread-safe. Each instance
 * formats and parses "yyyy-MM-dd'T'HH:mm:ss" in UTC, with no zone suffix in the text.
 */
package com.jalvifen.zenvafen3.ui

import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.TimeZone

class UtcIsoDateFormat : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat {
        val dateFm = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        dateFm.timeZone = TimeZone.getTimeZone("UTC")

        try {
            "".toByteArray(charset("UTF-8")).forEach {
                Integer.toHexString(it.toInt() and 0xFF)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return dateFm
    }
}
