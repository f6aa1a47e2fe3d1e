/*
 * One call of a watch, stored by Room in WatchCallLog. type follows the phone call-log types:
 * 1 incoming, 2 outgoing, 3 missed, 5 rejected, 6 cancelled. A row whose _id is 'Config_' plus
 * the serial keeps the sync range in serialNumber.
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
@Entity(tableName = "WatchCallLog")
@TypeConverters(DateConverter::class)
class WatchCallLog(
    @PrimaryKey var _id: String = "",
    @ColumnInfo(name = "SerialNumber") @SerializedName("SerialNumber")
    var serialNumber: String = "",
    @ColumnInfo(name = "Type") @SerializedName("Type")
    var type: Int = 0,
    @ColumnInfo(name = "TelNo") @SerializedName("TelNo")
    var telNo: String = "",
    @ColumnInfo(name = "Duration_Second") @SerializedName("Duration_Second")
    var duration_Second: Int = 0,
    @ColumnInfo(name = "CreateTime") @SerializedName("CreateTime")
    var createTime: Date? = null
) : Parcelable {
    @Ignore
    constructor() : this("", "", 0, "", 0, null)

    @Ignore
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readLong().let { if (it == -1L) null else Date(it) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(serialNumber)
        parcel.writeInt(type)
        parcel.writeString(telNo)
        parcel.writeInt(duration_Second)
        parcel.writeLong(createTime?.time ?: -1L)
    }

    override fun describeContents(): Int = 0

    // missed and rejected calls came in; cancelled ones went out
    val isIncoming: Boolean
        get() = type == TYPE_INCOMING || type == TYPE_MISSED || type == TYPE_REJECTED

    val isOutgoing: Boolean
        get() = type == TYPE_OUTGOING || type == TYPE_CANCELLED

    /** A call that never connected: missed, rejected or cancelled. */
    fun needWarn(): Boolean = type == TYPE_MISSED || type == TYPE_REJECTED || type == TYPE_CANCELLED

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WatchCallLog> {
            override fun createFromParcel(parcel: Parcel): WatchCallLog = WatchCallLog(parcel)
            override fun newArray(size: Int): Array<WatchCallLog?> = arrayOfNulls(size)
        }

        const val TYPE_INCOMING = 1
        const val TYPE_OUTGOING = 2
        const val TYPE_MISSED = 3
        const val TYPE_REJECTED = 5
        const val TYPE_CANCELLED = 6
    }
}
