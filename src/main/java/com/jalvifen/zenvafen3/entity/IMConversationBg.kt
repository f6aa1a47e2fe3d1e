/*
 * Records a background image path for an account and target as a Room row with a generated _id,
 * and is parcelable for passing between components. _id is written last and read back after the
 * three strings, so both sides must keep that order.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "IMConversationBg")
class IMConversationBg(
        var account: String,
        var targetId: String,
        var bgPath: String
) : Parcelable {
    /**
     * Room assigns a new key on insert while _id is 0.
     */
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0

    @Ignore
    constructor() : this( "","","")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(account)
        parcel.writeString(targetId)
        parcel.writeString(bgPath)
        parcel.writeInt(_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Null strings read back as "", so these non-null properties never receive null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString().orEmpty(),
            parcel.readString().orEmpty(),
            parcel.readString().orEmpty()
    ) {
        _id = parcel.readInt()
    }

    companion object CREATOR : Parcelable.Creator<IMConversationBg> {
        override fun createFromParcel(parcel: Parcel): IMConversationBg {
            return IMConversationBg(parcel)
        }

        override fun newArray(size: Int): Array<IMConversationBg?> {
            return arrayOfNulls(size)
        }
    }

}
