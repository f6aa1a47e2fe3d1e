/*
 * Group member record. Its session id falls back to one derived from groupId, and it travels
 * between components as a Parcelable.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys
import androidx.annotation.Keep
import java.util.Date

@Keep
class GroupMember(
    var UserId: String = "",
    var GroupNickName: String = "",
    var RoleName: GroupMemberRole = GroupMemberRole.user,
    var JoinTime: Date? = null,
    var State: Byte = 0,
    var uinfo: ImUser? = null) : Parcelable {

    var groupId: String = ""

    /**
     * Not parcelled. After unparcelling it is empty, and the getter derives it again.
     */
    var sessionId: String = ""
        get() = generateSessionId(field)
        set

    /**
     * A stored non-empty value is returned as is. An empty one becomes
     * DaoKeys.helper.toSessionId(groupId) only while TimSdk.curUserId is non-empty, and otherwise
     * stays empty.
     */
    private fun generateSessionId(origin: String): String {
        return if(origin.isEmpty()) {
            if(TimSdk.curUserId.isNullOrEmpty()) origin else DaoKeys.helper.toSessionId(groupId)
        }else{
            origin
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(UserId)
        parcel.writeString(GroupNickName)
        // Stored as the ordinal, so reordering GroupMemberRole changes which role old parcels
        // decode to.
        parcel.writeInt(RoleName.ordinal)
        // A null JoinTime is written as 0 and read back as null, so a time of exactly 0 also reads
        // back as null.
        parcel.writeLong(JoinTime?.time ?: 0)
        parcel.writeByte(State)
        parcel.writeParcelable(uinfo, flags)
        parcel.writeString(groupId)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        GroupMemberRole.values()[parcel.readInt()],
        parcel.readLong().let { if(it!=0L) Date(it) else null },
        parcel.readByte(),
        parcel.readParcelable(ImUser::class.java.classLoader)) {
        groupId = parcel.readString()!!
    }

    companion object CREATOR : Parcelable.Creator<GroupMember> {
        override fun createFromParcel(parcel: Parcel): GroupMember {
            return GroupMember(parcel)
        }

        override fun newArray(size: Int): Array<GroupMember?> {
            return arrayOfNulls(size)
        }
    }
}
