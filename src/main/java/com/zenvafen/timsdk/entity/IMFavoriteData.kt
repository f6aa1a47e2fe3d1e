/*
 * Single favorite item. Its message type is parcelled as the TMessageType ordinal.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class IMFavoriteData(
    var _id: String = "",
    var userid: String = "",
    var type: TMessageType = TMessageType.Text,
    var content: String = ""
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(userid)
        // The ordinal ties the parcel to the declaration order of TMessageType, and a changed
        // order decodes a different type.
        parcel.writeInt(type.ordinal)
        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IMFavoriteData> {
        override fun createFromParcel(parcel: Parcel): IMFavoriteData {
            return IMFavoriteData(parcel)
        }

        override fun newArray(size: Int): Array<IMFavoriteData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The fields must be read in exactly the write order: id, user id, type ordinal, content.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        TMessageType.values()[parcel.readInt()],
        parcel.readString()!!
    )


}
