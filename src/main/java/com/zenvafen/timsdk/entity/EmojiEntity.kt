/*
 * Holds one emoji record and writes its five string fields to a Parcel. The CREATOR companion
 * rebuilds it through the Parcel constructor, which must read the fields in the same order
 * writeToParcel wrote them.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.utils.NoProguard

@NoProguard
open class EmojiEntity(
    var _id: String = "",
    var name: String = "",
    var static_id: String,
    val img_url: String,
    var static_id_url: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
        parcel.writeString(static_id)
        parcel.writeString(img_url)
        parcel.writeString(static_id_url)
    }

    companion object CREATOR : Parcelable.Creator<EmojiEntity> {
        override fun createFromParcel(parcel: Parcel): EmojiEntity {
            return EmojiEntity(parcel)
        }

        override fun newArray(size: Int): Array<EmojiEntity?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Fields are read by position, so swapping two writes would quietly swap ids and urls. A null
     * string throws at !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )
}
