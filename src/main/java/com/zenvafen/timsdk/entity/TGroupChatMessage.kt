/*
 * Extends the one-to-one message with a group id, a text_msg and an optional GroupCmd, and ties
 * sessions to the group rather than to a peer. Setting a non-null cmd forces type to
 * GroupSystemNotification, and checkIfNeedConvertRelativeField resolves cmd from extraDbType after
 * the parent has normalised it, then keeps to and ToMember in step. Parcel fields extend the
 * parent's two stages: groupid and text_msg follow content, and the cmd ordinal follows
 * extraDbType.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.convertConnectedString
import com.zenvafen.timsdk.escapeJson
import androidx.annotation.Keep
import java.util.Date

/**
 * 用户群聊消息
 * groupid	群id
 * from 消息发送方
 * to   消息接收方
 * content	消息内容
 * Date   消息发出时间
 *
 * [cmd] 命令
 */
@Keep
class TGroupChatMessage(
        msgId: String = "",
        from: String = "",
        to: String = "",
        type: TMessageType = TMessageType.Text,
        date: Date? = null,
        content: String? = "",
        var groupid: String = "",
        var text_msg: String? = ""
) : TChatMessage(msgId, from, to, type, date, content) {

    /**
     * Reads the parent's inner fields, then groupid and text_msg; restoreLocalFields then reads
     * extraDbType and the cmd ordinal.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            TMessageType.values()[parcel.readInt()],
            parcel.readLong().let { if (it != 0L) Date(it) else null },
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()
    ) {
        restoreLocalFields(parcel)
    }


    /**
     * Recipient list; to holds the same ids joined with "|".
     */
    var ToMember: List<String>? = null

    /**
     * The setter changes type whenever a cmd is set, also during parcel restore; setting null
     * leaves type as it is.
     */
    var cmd: GroupCmd? = null
        set(value) {
            if (value != null) {
                type = TMessageType.GroupSystemNotification
                field = value
            } else {
                field = value
            }
        }


    override fun checkIfNeedConvertRelativeField() {
        super.checkIfNeedConvertRelativeField()
        // The parent call runs first, so extraDbType is already kept for group notifications
        // before it is mapped to a GroupCmd.
        if (type == TMessageType.GroupSystemNotification && cmd == null) { //群命令消息需要特殊处理
            cmd = GroupCmd.findCmdByExtraDbType(extraDbType)
        }

        // Example: to "a|b" with no ToMember gives ["a","b"]; an empty to with ToMember ["a","b"]
        // becomes "a|b".
        if (ToMember == null && to.isNotEmpty()) {
            ToMember = to.split("|")
        } else if (to.isEmpty() && ToMember?.isNotEmpty() == true) {
            ToMember?.let {
                to = it.convertConnectedString("|")
            }
        }
    }

    /**
     * Unlike the parent, the session id comes from groupid, so all messages of one group share a
     * session.
     */
    override fun generateSessionId(oldSessionId: String): String {
        if (oldSessionId.isEmpty() && (TimSdk.curUserId?.isNotEmpty() == true)) {
            return DaoKeys.buildSessionId(groupid)
        }
        return oldSessionId
    }

    override fun getSessionCloudId(curUserId: String): String {
        return groupid
    }

    override fun toString(): String {
        // Group notifications carry the cmd name and text_msg in place of type and content; a null
        // cmd prints as "null".
        if (type == TMessageType.GroupSystemNotification) {
            return "{" +
                    "\\\"groupid\\\":\\\"$groupid\\\", " +
                    "\\\"from\\\":\\\"$from\\\", " +
                    "\\\"to\\\":\\\"$to\\\", " +
                    "\\\"cmd\\\":\\\"${cmd?.name}\\\", " +
                    "\\\"text_msg\\\":\\\"${text_msg.toString().escapeJson().escapeJson()}\\\"" +
                    "}"
        } else {
            return "{" +
                    "\\\"groupid\\\":\\\"$groupid\\\", " +
                    "\\\"from\\\":\\\"$from\\\", " +
                    "\\\"to\\\":\\\"$to\\\", " +
                    "\\\"type\\\":\\\"${type.type}\\\", " +
                    "\\\"content\\\":${convertContent()}" +
                    "}"
        }

    }


    //region  Parcel

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        writeToParcelInner(parcel, flags)
        saveLocalFields(parcel, flags)
    }

    override fun writeToParcelInner(parcel: Parcel, flags: Int) {
        super.writeToParcelInner(parcel, flags)
        parcel.writeString(groupid)
        parcel.writeString(text_msg)
    }

    override fun readFromParcel(parcel: Parcel) {
        readFromParcelInner(parcel)
        restoreLocalFields(parcel)
    }

    override fun readFromParcelInner(parcel: Parcel) {
        super.readFromParcelInner(parcel)
        groupid = parcel.readString()!!
        text_msg = parcel.readString()
    }


    override fun restoreLocalFields(parcel: Parcel) {
        super.restoreLocalFields(parcel)
        val readInt = parcel.readInt()
        // -1 marks no cmd, as written by saveLocalFields; any other value is an index into
        // GroupCmd.values().
        if (readInt >= 0) {
            cmd = GroupCmd.values()[readInt]
        }
    }

    override fun saveLocalFields(parcel: Parcel, flags: Int) {
        super.saveLocalFields(parcel, flags)
        // Storing the ordinal ties the parcel to the GroupCmd declaration order at both ends.
        parcel.writeInt(cmd?.ordinal ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TGroupChatMessage> {
        override fun createFromParcel(parcel: Parcel): TGroupChatMessage {
            return TGroupChatMessage(parcel)
        }

        override fun newArray(size: Int): Array<TGroupChatMessage?> {
            return arrayOfNulls(size)
        }
    }

    //endregion
}
