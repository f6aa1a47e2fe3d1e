/*
 * Parcelable record of a change to a favorite that pairs a target, the favorite data and a type
 * string.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class IMFavoriteChange(
    var to: String = "",
    var content: IMFavoriteData,
    var type: String = ""
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(to)
        dest.writeParcelable(content, flags)
        dest.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IMFavoriteChange> {
        override fun createFromParcel(parcel: Parcel): IMFavoriteChange {
            return IMFavoriteChange(parcel)
        }

        override fun newArray(size: Int): Array<IMFavoriteChange?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them. A null content parcel throws at the
     * non-null assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable(IMFavoriteData::class.java.classLoader)!!,
        parcel.readString()!!)


}
