/*
 * Describes one backup snapshot (id, serial number, name, creation time, version string and size)
 * and makes it Parcelable, storing the optional creation time as a long.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class WatchBackupSnapshot(
    var _id: String = "",
    var Serialnumber: String = "",
    var Name: String = "",
    var CreateTime: Date? = null,
    var Android_Tos_Version: String = "",
    var Size: Long = 0
) : Parcelable {
    constructor(parcel: Parcel) : this() {
        // Fields are read in writeToParcel's order. The strings were written from non-null
        // properties, so !! expects each of them to be present.
        _id = parcel.readString()!!
        Serialnumber = parcel.readString()!!
        Name = parcel.readString()!!
        // A value of -1 marks a missing CreateTime, so a Date whose time is exactly -1 ms also
        // reads back as null.
        val timstamp = parcel.readLong()
        CreateTime = if(timstamp == -1L) null else Date(timstamp)
        Android_Tos_Version = parcel.readString()!!
        Size = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(Serialnumber)
        parcel.writeString(Name)
        parcel.writeLong(CreateTime?.time ?: -1)
        parcel.writeString(Android_Tos_Version)
        parcel.writeLong(Size)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WatchBackupSnapshot> {
        override fun createFromParcel(parcel: Parcel): WatchBackupSnapshot {
            return WatchBackupSnapshot(parcel)
        }

        override fun newArray(size: Int): Array<WatchBackupSnapshot?> {
            return arrayOfNulls(size)
        }
    }
}
