/*
 * A friend group is a named, optional list of Friend entries plus a type string, passed between
 * Android components as a Parcelable. The parcel constructor and writeToParcel must handle the
 * fields in the same order: name, list, then type. CREATOR rebuilds instances from a parcel.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class FriendGroup(
        var GroupName: String = "",
        var FriendList: List<Friend>? = null) : Parcelable {
    /**
     * Not a constructor parameter, so it starts empty and is set after construction or restored
     * from the parcel.
     */
    var type = ""

    /**
     * Reads in writeToParcel's order. A null FriendList is written by writeTypedList as a null
     * marker, and createTypedArrayList returns null for it, so a null list comes back as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createTypedArrayList(Friend.CREATOR)) {
        // The !! throws if the parcel holds a null string here.
        type = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(GroupName)
        parcel.writeTypedList(FriendList)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The TYPE_ strings are plain constants, reachable as FriendGroup.TYPE_..., and nothing in
     * this class checks type against them.
     */
    companion object CREATOR : Parcelable.Creator<FriendGroup> {
        const val TYPE_GPS_Bind_Dev_Main_User = "GPS_Bind_Dev_Main_User"
        const val TYPE_GPS_Bind_Dev_Oth_User = "GPS_Bind_Dev_Oth_User"
        const val TYPE_GPS_Bind_User_MyWatch = "GPS_Bind_User_Mywatch"
        const val TYPE_GPS_Bind_User_OthUser = "GPS_Bind_User_OthUser"
        const val TYPE_GPS_Bind_User_OtherWatch = "GPS_Bind_User_Othwatch"
        const val TYPE_IM_User_Group = "IM_User_Group"
        const val TYPE_IM_Default = "IM_Detault"
        const val TYPE_IM_User_State_Wait = "IM_User_State_Wait"
        const val TYPE_IM_User_State_Delete = "IM_User_State_Delete"
        const val TYPE_IM_User_State_Black = "IM_User_State_Black"

        override fun createFromParcel(parcel: Parcel): FriendGroup {
            return FriendGroup(parcel)
        }

        override fun newArray(size: Int): Array<FriendGroup?> {
            return arrayOfNulls(size)
        }
    }
}
