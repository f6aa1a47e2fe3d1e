/*
 * Holds one OAuth session record and prints it as a JSON-like string, with loginTime and
 * lastActiveTime read by Date as epoch milliseconds and formatted as dates.
 */
package com.zenvafen.timsdk.entity

import com.zenvafen.timsdk.TimSdk
import androidx.annotation.Keep
import java.text.SimpleDateFormat
import java.util.Date

@Keep
class OAuthInfo constructor(
    var authId: String = "",
    var deviceId: String = "",
    var type: Int = 0,
    var loginTime: Long = 0L,
    var lastActiveTime: Long = 0L
) {

    override fun toString(): String {
        // The cast needs TimSdk.getChatGroupList().get() to return a non-null SimpleDateFormat;
        // otherwise toString throws.
        val dateFormat = TimSdk.dateFormatterHolder.get()!! as SimpleDateFormat
        return "OAuthInfo{" +
                "\"authId\":\"" + authId + "\", "+
                "\"deviceId\":\"" + deviceId + "\", "+
                "\"type\":" + type + ", "+
                "\"loginTime\":\"" + dateFormat.format( Date(loginTime)) + "\", "+
                "\"lastActiveTime\":\"" + dateFormat.format( Date(lastActiveTime)) + "\""+
                '}'
    }
}
