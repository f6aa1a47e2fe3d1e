/*
 * One text message of a watch, stored by Room in WatchSMS and grouped into conversations by
 * telNo. A row whose _id is 'Config_' plus the serial keeps the sync range in serialNumber.
 * readUsers holds the users who have read it, each as "|user|".
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.calllog.dao.DateConverter
import java.util.Date

@Keep
@Entity(tableName = "WatchSMS")
@TypeConverters(DateConverter::class)
class WatchSMS(
    @PrimaryKey var _id: String = "",
    @ColumnInfo(name = "SerialNumber")
    var serialNumber: String = "",
    @ColumnInfo(name = "Type")
    var type: Int = 0,          // 1 received by the watch, 2 sent from it
    @ColumnInfo(name = "TelNo")
    var telNo: String = "",
    @ColumnInfo(name = "SMS_Context")
    var sMS_Context: String = "",
    @ColumnInfo(name = "CreateTime")
    var createTime: Date? = null,
    @ColumnInfo(name = "ReadUsers")
    var readUsers: String = ""
) {
    @Ignore
    constructor() : this("", "", 0, "", "", null, "")

    val sms_Context: String
        get() = sMS_Context

    val isSend: Boolean
        get() = type == TYPE_SENT

    companion object {
        const val TYPE_RECEIVED = 1
        const val TYPE_SENT = 2
    }
}
