/*
 * Holds one user's profile and passes it between Android components as a Parcelable. The ten
 * constructor fields are written in a fixed order and then state, and the Parcel constructor reads
 * them back in that same order. The companion also chooses a display name: first a friend's remark
 * name from TSessionManager, then the given nickname, then part of the id.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.dao.TSessionManager

class ImUser constructor(
    //用户id
    var _id: String = "",
    //昵称
    var NickName: String = "",
    //用户头像UUID
    var User_img_uuid: String? = "",
    var Sex: String? = "",
    var BirthDay: String? = "",
    var Phone: String? = "",
    var Address: String? = "",

    var Email: String? = "",
    var TimeZone: Short= 0,
    var DDTYP: Int = -1
) : Parcelable {

    /**
     * Not a constructor parameter, so it is parceled separately as the last value.
     */
    var state: Byte = -1

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().toShort(),
        parcel.readInt()
    ) {
        // Read after the constructor fields because writeToParcel writes state last; changing the
        // order on either side shifts every value that follows.
        state = parcel.readByte()
    }

    companion object CREATOR : Parcelable.Creator<ImUser> {

        fun getDefaultNickName(userId:String, userNick:String?):String{
            val friend=TSessionManager.getSession(userId) as? Friend
            if (friend!=null&&!friend.fr_Friend_RemarkName.isNullOrEmpty()){
                return friend.fr_Friend_RemarkName!!
            }

            if (!userNick.isNullOrEmpty()) return userNick

            // Fall back to the part of the id after the first '_'
            val index = userId.indexOf('_')
            // For example, with no remark name and an empty nickname, "abc_123" gives "123", while
            // "_abc" and "abc_" come back whole because the underscore is first or last.
            return if (index > 0 && index != userId.length - 1) {
                userId.substring(index + 1)
            }else userId

        }

        override fun createFromParcel(parcel: Parcel): ImUser {
            return ImUser(parcel)
        }

        override fun newArray(size: Int): Array<ImUser?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(NickName)
        parcel.writeString(User_img_uuid)
        parcel.writeString(Sex)
        parcel.writeString(BirthDay)
        parcel.writeString(Phone)
        parcel.writeString(Address)
        parcel.writeString(Email)
        // TimeZone is widened to Int here and narrowed back with toShort when read, so a Short
        // value comes back unchanged.
        parcel.writeInt(TimeZone.toInt())
        parcel.writeInt(DDTYP)
        parcel.writeByte(state)
    }

    override fun describeContents(): Int {
        return 0
    }
}
