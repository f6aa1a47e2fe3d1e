/*
 * One friend relationship state, with the message id, the user ids on both sides and a one-byte
 * state, carried between Android components as a Parcelable. The fields are written and read in
 * declaration order, so adding, removing or reordering a field requires changing both
 * writeToParcel and the parcel constructor.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable

class FriendRelationshipStateData(
    val msgId: String,
    val childUserId: String,
    val childParentUserId: String,
    val friendUserId: String,
    val friendParentUserId: String,
    val friendState: Byte
): Parcelable {
    /**
     * The five strings and then the byte are read in the order writeToParcel writes them. Because
     * the fields are non-null, each !! only fails on a parcel written by other code.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(msgId)
        parcel.writeString(childUserId)
        parcel.writeString(childParentUserId)
        parcel.writeString(friendUserId)
        parcel.writeString(friendParentUserId)
        parcel.writeByte(friendState)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FriendRelationshipStateData> {
        override fun createFromParcel(parcel: Parcel): FriendRelationshipStateData {
            return FriendRelationshipStateData(parcel)
        }

        override fun newArray(size: Int): Array<FriendRelationshipStateData?> {
            return arrayOfNulls(size)
        }
    }
}
