/*
 * Groups the web and MQTT server lists into one Parcelable, and each element is parceled through
 * ServerInfo's CREATOR.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class ServerList(
    var Main_Web:List<ServerInfo> = ArrayList(),
    var Main_MQTT:List<ServerInfo> = ArrayList()): Parcelable {

    /**
     * Neither refresh timestamp is written to the parcel, so a copy rebuilt through CREATOR always
     * starts with both at 0L.
     */
    var lastRefreshTime:Long = 0L

    var lastRefreshElapsedRealTime: Long = 0L

    /**
     * A missing list reads back as an empty ArrayList. The web list is read before the MQTT list
     * to match writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(ServerInfo) ?: arrayListOf(),
        parcel.createTypedArrayList(ServerInfo) ?: arrayListOf()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        Main_Web.isNullOrEmpty()
        parcel.writeTypedList(Main_Web)
        parcel.writeTypedList(Main_MQTT)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServerList> {
        override fun createFromParcel(parcel: Parcel): ServerList {
            return ServerList(parcel)
        }

        override fun newArray(size: Int): Array<ServerList?> {
            return arrayOfNulls(size)
        }
    }
}
