package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.SdkConstants
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSession
import androidx.annotation.Keep
import java.util.Date

@Keep
class Friend(
    var fr_Friend_id: String = "",
    var fr_CreateTime: Date? = null,
    var fr_Friend_RemarkName: String? = "",
    var fr_OptTime: Date? = null,
    var uinfo: ImUser? = null,
    var fr_State: Byte = STATE_REQUESTING_TO_ADD,
    var fr_type: FriendType? = null
) : TSession(), Parcelable {

    var fr_reverse_State: Byte = STATE_REQUESTING_TO_ADD

    var contactId = ""
    var groupName = ""
    var DDTYP = -1

    init {
        initFriendName()
    }

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readLong().let { if (it != 0L) Date(it) else null },
        parcel.readString(),
        parcel.readLong().let { if (it != 0L) Date(it) else null },
        parcel.readParcelable(ImUser::class.java.classLoader),
        parcel.readByte(),
        parcel.readInt().let { if (it != -1) FriendType.values()[it] else null }
    ) {
        fr_reverse_State = parcel.readByte()

        contactId = parcel.readString()!!
        groupName = parcel.readString()!!
        DDTYP = parcel.readInt()
    }

    override fun canChat(): Boolean {
        return (fr_State == Friend.STATE_ADDED ||
                fr_State == Friend.STATE_IN_SELF_BLACKLIST) &&
                fr_type != FriendType.FR_System_ReadOnly
    }

    override val id: String
        get() {
        return fr_Friend_id
    }

    override val sessionId: String
        get() {
        return DaoKeys.buildSessionId(contactId)
    }

    override val sessionTitle: String
        get() {
        return if (fr_Friend_RemarkName.isNullOrEmpty())
            (ImUser.CREATOR.getDefaultNickName(contactId, uinfo?.NickName))
        else
            fr_Friend_RemarkName!!
    }

    fun initFriendName() {
        var uid = uinfo
        if(uid!=null) {
            contactId = uid._id
            if(fr_Friend_RemarkName.isNullOrEmpty())
                fr_Friend_RemarkName = ImUser.CREATOR.getDefaultNickName(contactId, uinfo?.NickName)
        }else {
            contactId = fr_Friend_id
            if(fr_Friend_RemarkName.isNullOrEmpty()) {
                var sendId = fr_Friend_id
                val idx = sendId.indexOf('_')
                if(idx > 0 && idx != sendId.length-1)                         //keep the part after the first '_'
                {
                    sendId = sendId.substring(idx+1)
                }
                fr_Friend_RemarkName = sendId
            }
        }
    }

    override fun load(delay: Boolean, callback: () -> Unit) {
        TimSdk.runWhenLoggedIn(delay) {
            IMDaoHelper.loadIMUserInfo(contactId, false) {
                uinfo = it
            }

            initFriendName()

            val sessionId = sessionId
            if (sessionId.length % 2 /*hex*/ != 0 ||
                !Regex("[0-9A-Fa-f]+").matches(sessionId)) {
                TimSdk.reportError(RuntimeException("Friend load failed: curUserId ${TimSdk.curUserId} fr_Friend_id $fr_Friend_id uid ${uinfo?._id} contactId $contactId"))
                return@runWhenLoggedIn
            }

            val filterRange = if(TimSdk.isWatch)
                "${DaoKeys.ChatMessageColumns.ChatMessageTable.columnExtraDbTypeField} < ${FriendCmd.User_Friend_Invitation.extraDbType}"
            else ""

            IMDaoHelper.findNewestMessageWithUnReadCount(
                sessionId,
                false,
                SdkConstants.isEnabled(),
                false,
                filterRange
            ) { unread, message ->
                unReadCount = unread
                latestNewMessage = message
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fr_Friend_id)
        parcel.writeLong(fr_CreateTime?.time ?: 0)
        parcel.writeString(fr_Friend_RemarkName)
        parcel.writeLong(fr_OptTime?.time ?: 0)
        parcel.writeParcelable(uinfo, flags)
        parcel.writeByte(fr_State)
        parcel.writeInt(fr_type?.ordinal ?: -1)

        parcel.writeByte(fr_reverse_State)
        parcel.writeString(contactId)
        parcel.writeString(groupName)
        parcel.writeInt(DDTYP)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Friend> {

        const val STATE_REQUESTING_TO_ADD: Byte = 0

        const val STATE_ADDED: Byte = 1
        const val STATE_REFUSE: Byte = 2
        const val STATE_IN_SELF_BLACKLIST: Byte = 3
        const val STATE_DELETED: Byte = 4

        const val STATE_SHIELD_BY_SELF_ADMIN: Byte = 5
        const val STATE_CANCEL_SHIELD_BY_SELF_ADMIN: Byte = 6

        const val STATE_TO_ADD_WAITING_FOR_SELF_ADMIN_ALLOW: Byte = 7
        const val STATE_TO_ADD_WAITING_FOR_OTHER_WATCH_ALLOW: Byte = 8

        const val STATE_TO_ADD_BUT_SELF_ADMIN_REJECT: Byte = 9
        const val STATE_TO_ADD_BUT_OTHER_ADMIN_REJECT: Byte = 10
        const val STATE_SHIELD_BY_OTHER_ADMIN: Byte = 11
        const val STATE_TO_ADD_WAITING_FOR_OTHER_ADMIN_ALLOW: Byte = 12
        const val STATE_CANCEL_SHIELD_BY_OTHER_ADMIN: Byte = 13

        const val STATE_TO_ADDED_BUT_SELF_ADMIN_PULL_BLACK: Byte = 14

        const val STATE_TO_IN_BLACK_LIST_FOREVER: Byte = 17

        override fun createFromParcel(parcel: Parcel): Friend {
            return Friend(parcel)
        }

        override fun newArray(size: Int): Array<Friend?> {
            return arrayOfNulls(size)
        }

        fun stateToString(state: Byte): String =
            when (state) {
                Friend.STATE_REQUESTING_TO_ADD -> "STATE_REQUESTING_TO_ADD"
                Friend.STATE_REFUSE -> "STATE_REFUSE"
                Friend.STATE_IN_SELF_BLACKLIST -> "STATE_IN_SELF_BLACKLIST"
                Friend.STATE_DELETED -> "STATE_DELETED"
                Friend.STATE_SHIELD_BY_SELF_ADMIN -> "STATE_SHIELD_BY_SELF_ADMIN"
                Friend.STATE_CANCEL_SHIELD_BY_SELF_ADMIN -> "STATE_CANCEL_SHIELD_BY_SELF_ADMIN"
                Friend.STATE_SHIELD_BY_OTHER_ADMIN -> "STATE_TO_ADD_BUT_OTHER_ADMIN_SHIELD"
                Friend.STATE_CANCEL_SHIELD_BY_OTHER_ADMIN -> "STATE_CANCEL_SHIELD_BY_OTHER_ADMIN"

                Friend.STATE_TO_ADDED_BUT_SELF_ADMIN_PULL_BLACK -> "STATE_TO_ADDED_BUT_SELF_ADMIN_PULL_BLACK"

                Friend.STATE_TO_ADD_WAITING_FOR_SELF_ADMIN_ALLOW -> "STATE_TO_ADD_WAITING_FOR_SELF_ADMIN_ALLOW"
                Friend.STATE_TO_ADD_WAITING_FOR_OTHER_WATCH_ALLOW -> "STATE_TO_ADD_WAITING_FOR_OTHER_WATCH_ALLOW"
                Friend.STATE_TO_ADD_WAITING_FOR_OTHER_ADMIN_ALLOW -> "STATE_TO_ADD_WAITING_FOR_OTHER_ADMIN_ALLOW"
                Friend.STATE_TO_ADD_BUT_SELF_ADMIN_REJECT -> "STATE_TO_ADD_BUT_SELF_ADMIN_REJECT"
                Friend.STATE_TO_ADD_BUT_OTHER_ADMIN_REJECT -> "STATE_TO_ADD_BUT_OTHER_ADMIN_REJECT"
                Friend.STATE_TO_IN_BLACK_LIST_FOREVER -> "STATE_TO_IN_BLACK_LIST_FOREVER"
                else -> "UnknownState"
            }
    }
}
