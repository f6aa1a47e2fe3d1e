/*
 * Carries a login record across Android components as a Parcelable; writeToParcel and the Parcel
 * constructor must keep the same field order, with four strings around one Long.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class LoginData constructor(
    var CurUserId: String = "",
    var Platform: String = "", //平台
    var DeviceId: String = "", //设备id
    var LoginTime: Long = 0L,
    var Oauth_Id: String = ""
) : Parcelable {


    companion object CREATOR : Parcelable.Creator<LoginData> {
        override fun createFromParcel(parcel: Parcel): LoginData {
            return LoginData(parcel)
        }

        override fun newArray(size: Int): Array<LoginData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Every string is read with !!, which holds because writeToParcel only writes non-null fields;
     * a null in the parcel would throw here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(CurUserId)
        parcel.writeString(Platform)
        parcel.writeString(DeviceId)
        parcel.writeLong(LoginTime)
        parcel.writeString(Oauth_Id)
    }

    override fun describeContents(): Int {
        return 0
    }
}
