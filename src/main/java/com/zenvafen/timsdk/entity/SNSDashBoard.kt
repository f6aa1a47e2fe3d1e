/*
 * Links a board owner to a published SNS post and carries both as a Parcelable. writeToParcel
 * writes the four ids, then the publish time, then the embedded SNSEntity, and the parcel
 * constructor reads them back in that same order, so changing one side without the other misreads
 * every field after the change.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

open class SNSDashBoard(
    var _id:String = "",
    var BoardUserId:String = "",
    var PubUserId:String = "",
    var Pub_SNS_Entity_Id:String = "",
    var Pub_Time: Date? = null
) :Parcelable {

    @Transient
    var snsEntity : SNSEntity ?= null

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        Date(parcel.readLong())
    ) {
        // Read after the primary constructor has consumed the plain fields, matching the last
        // write; it stays null when no entity was attached.
        snsEntity = parcel.readParcelable(SNSEntity::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(BoardUserId)
        parcel.writeString(PubUserId)
        parcel.writeString(Pub_SNS_Entity_Id)
        parcel.writeLong(Pub_Time?.time ?: 0)
        parcel.writeParcelable(snsEntity, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SNSDashBoard> {
        override fun createFromParcel(parcel: Parcel): SNSDashBoard {
            return SNSDashBoard(parcel)
        }

        override fun newArray(size: Int): Array<SNSDashBoard?> {
            return arrayOfNulls(size)
        }
    }

}
