/*
 * One text message of a watch, stored by Room in WatchSMS and grouped into conversations by
 * telNo. A row whose _id is 'Config_' plus the serial keeps the sync range in serialNumber.
 * readUsers holds the users who have read it, each as "|user|".
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.calllog.dao.DateConverter
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
@Entity(tableName = "WatchSMS")
@TypeConverters(DateConverter::class)
class WatchSMS(
    @PrimaryKey var _id: String = "",
    @ColumnInfo(name = "SerialNumber") @SerializedName("SerialNumber")
    var serialNumber: String = "",
    @ColumnInfo(name = "Type") @SerializedName("Type")
    var type: Int = 0,          // 1 received by the watch, 2 sent from it
    @ColumnInfo(name = "TelNo") @SerializedName("TelNo")
    var telNo: String = "",
    @ColumnInfo(name = "SMS_Context") @SerializedName("SMS_Context")
    var sMS_Context: String = "",
    @ColumnInfo(name = "CreateTime") @SerializedName("CreateTime")
    var createTime: Date? = null,
    @ColumnInfo(name = "ReadUsers") @SerializedName("ReadUsers")
    var readUsers: String = ""
) : Parcelable {
    @Ignore
    constructor() : this("", "", 0, "", "", null, "")

    @Ignore
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong().let { if (it == -1L) null else Date(it) },
        parcel.readString() ?: ""
    )

    /**
     * The server lists readers comma-separated ("amy,bo"); the table and the unread queries use
     * the "|amy|bo|" form, so a row from the server is converted before it is stored.
     */
    fun syncReadState() {
        if (readUsers.startsWith("|")) return
        val users = readUsers.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        readUsers = if (users.isEmpty()) "" else users.joinToString("|", "|", "|")
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(serialNumber)
        parcel.writeInt(type)
        parcel.writeString(telNo)
        parcel.writeString(sMS_Context)
        parcel.writeLong(createTime?.time ?: -1L)
        parcel.writeString(readUsers)
    }

    override fun describeContents(): Int = 0

    val sms_Context: String
        get() = sMS_Context

    val isSend: Boolean
        get() = type == TYPE_SENT

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WatchSMS> {
            override fun createFromParcel(parcel: Parcel): WatchSMS = WatchSMS(parcel)
            override fun newArray(size: Int): Array<WatchSMS?> = arrayOfNulls(size)
        }

        const val TYPE_RECEIVED = 1
        const val TYPE_SENT = 2
    }
}
