/*
 * Records one like by UserId on a post or, through commentId, on a comment, and passes it between
 * components as a Parcelable that writes and reads all five fields in the same order.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class SNSPraiseEntity(): Parcelable {

    var _id: Long = 0
    var UserId: String = ""
    /**
     * Transient only affects field serializers that honour the flag; the parcel still carries
     * snsId and commentId.
     */
    @Transient
    var snsId: String = ""
    @Transient
    var commentId :String = ""
    var Time :Date? = null

    constructor(_id :Long, UserId :String, snsId:String, commentId :String, Time :Date?):this(){
        this._id = _id
        this.UserId = UserId
        this.snsId = snsId
        this.commentId = commentId
        this.Time = Time
    }

    constructor(parcel: Parcel) : this() {
        _id = parcel.readLong()
        UserId = parcel.readString() as String
        snsId = parcel.readString() as String
        commentId = parcel.readString() as String
        // Time is written as 0 when null, so it returns as Date(0) rather than null.
        Time = Date(parcel.readLong())

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(_id)
        parcel.writeString(UserId)
        parcel.writeString(snsId)
        parcel.writeString(commentId)
        parcel.writeLong(Time?.time ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SNSPraiseEntity> {
        override fun createFromParcel(parcel: Parcel): SNSPraiseEntity {
            return SNSPraiseEntity(parcel)
        }

        override fun newArray(size: Int): Array<SNSPraiseEntity?> {
            return arrayOfNulls(size)
        }
    }
}
