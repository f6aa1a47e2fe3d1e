/*
 * Models a one-to-one chat message on top of BaseTMessage, adding text content and a locally kept
 * extraDbType. Parcel transfer has two stages: the inner write/read methods carry the shared
 * fields plus content, and saveLocalFields/restoreLocalFields append extraDbType afterwards, so
 * subclasses that extend both stages keep one fixed order. checkIfNeedConvertRelativeField
 * normalises type and extraDbType together, and toString builds escaped JSON text from content.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.escapeJson
import androidx.annotation.Keep
import java.util.Date

/**
 * 用户单聊消息
 */
@Keep
open class TChatMessage(
        msgId: String = "",
        from: String = "",
        to: String = "",
        type: TMessageType = TMessageType.Text,
        date: Date? = null,
        content: String? = ""
) : BaseTMessage(msgId, from, to, type, date) {

    /**
     * Reads in the order the inner write chain writes: msgId, from, to, the type ordinal, the date
     * as epoch millis with 0 meaning null, then content; restoreLocalFields then reads what
     * follows.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            TMessageType.values()[parcel.readInt()],
            parcel.readLong().let { if (it != 0L) Date(it) else null },
            parcel.readString()
    ) {
        restoreLocalFields(parcel)
    }

    var content: String? = content

    /**
     * Extra type code kept with the message; for Voip types it tells voice from video, and
     * checkIfNeedConvertRelativeField rewrites it for each type.
     */
    var extraDbType: Long = 0


    /**
     * Builds a session id from the peer, the side that isn't the current user, only when no id
     * exists yet and a user is set; otherwise the old id is returned unchanged.
     */
    override fun generateSessionId(oldSessionId: String): String {
        if (oldSessionId.isEmpty() && TimSdk.curUserId?.isNotEmpty() == true) {
            return DaoKeys.buildSessionId(if (TimSdk.curUserId == from) to else from)
        }
        return oldSessionId
    }

    //获取给用户看的会话显示id
    override fun getSessionCloudId(curUserId: String): String {
        if (curUserId.isEmpty()) {
            return ""
        }
        // Example: curUserId "u1" with from "u1" and to "u2" gives "u2", and a message from "u2"
        // to "u1" also gives "u2".
        return if (curUserId == from) to else from
    }


    /**
     * 针对接天数据做的转换
     */
    open fun checkIfNeedConvertRelativeField() {
        // This must run before the when below, so that a Voice or Video message marked as a call
        // reaches the Voip branch under its new type.
        if (type == TMessageType.Voice || type == TMessageType.Video) {
            if (VoipCmd.isVoip(extraDbType)) {
                type = if (VoipCmd.isVideoVoip(extraDbType)) TMessageType.Voip_Video else TMessageType.Voip_Voice
            }
        }
        // Friend commands take their fixed FriendCmd code, group notifications keep theirs, and
        // every other type is reset to 0.
        extraDbType = when (type) {
            TMessageType.GroupSystemNotification -> extraDbType
            TMessageType.User_Friend_Invitation -> FriendCmd.User_Friend_Invitation.extraDbType
            TMessageType.User_Friend_Reject -> FriendCmd.User_Friend_Reject.extraDbType
            TMessageType.User_Friend_Agree -> FriendCmd.User_Friend_Agree.extraDbType
            TMessageType.User_Friend_Shield -> FriendCmd.User_Friend_Shield.extraDbType
            TMessageType.User_Friend_Delete -> FriendCmd.User_Friend_Delete.extraDbType
            // Example: 0x5 stays 0x5, while 0x100000005 has the 0x100000000 bit set and becomes 0.
            TMessageType.Voip_Voice, TMessageType.Voip_Video -> {
                // 该位被置上时清零
                if (0x100000000L != (extraDbType and 0x100000000L)) extraDbType else 0L
            }
            else -> 0L
        }
    }

    override fun toString(): String {
        // Quotes are written as backslash-quote so the result can sit inside another JSON string;
        // the type uses its wire string, so Voip_Voice prints as "Voice".
        return "{" +
                "\\\"from\\\":\\\"$from\\\"," +
                "\\\"to\\\":\\\"$to\\\"," +
                "\\\"content\\\":${convertContent()}," +
                "\\\"type\\\":\\\"${TMessageType.values()[type.ordinal].type}\\\"" +
                "}"
    }

    fun toStringWithCustomType(msgType: String): String {
        return "{" +
                "\\\"from\\\":\\\"$from\\\"," +
                "\\\"to\\\":\\\"$to\\\"," +
                "\\\"content\\\":${convertContent()}," +
                "\\\"type\\\":\\\"${msgType}\\\"" +
                "}"
    }

    /**
     * Returns null when content is null, which toString prints as a bare null; otherwise returns
     * the escaped text wrapped in escaped quotes.
     */
    internal fun convertContent(): String? {
        content?.let {
            var newContent = it.escapeJson()
            if (newContent != it) {//进行了第一次过滤之后
                newContent = newContent.escapeJson()
            }
            newContent = "\\\"$newContent\\\""//对回车做了转意然后做两次才能达到我们要的效果
            return newContent
        }
        return null
    }

    //region interface

    fun getFileId(): String {
        // File, Internal_Image and Picture keep the file id as the whole content; Voice and Video
        // store "id,duration", so "f1,30" gives "f1"; any other shape gives an empty string.
        when (type) {
            TMessageType.File, TMessageType.Internal_Image, TMessageType.Picture -> content?.let {
                return it
            }
            TMessageType.Voice, TMessageType.Video -> {
                content?.split(",")?.let {
                    if (it.size == 2) {
                        return it[0]
                    }
                }
            }
            else -> {
            }
        }
        return ""
    }


    /**
     * Example: "f1,30" gives 30; if that fails and state is 1 or 3, the whole content is parsed as
     * the duration; parse errors are printed and 0 is returned.
     */
    fun getMediaDuration(): Long {
        if (type == TMessageType.Voice || type == TMessageType.Video) {
            content?.split(",")?.let {
                if (it.size == 2) {
                    try {
                        return java.lang.Long.valueOf(it[1])//这个content存的是时长
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            if (state == 1 || state == 3) {//本地要取时长
                try {//不加try当这个content内容为""的时候容易出现bug
                    return java.lang.Long.valueOf(content)//这个content存的是时长
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return 0
    }

    //endregion

    //region  Parcel

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Inner fields go first and local fields last, the same order the Parcel constructor and
        // readFromParcel read them.
        writeToParcelInner(parcel, flags)
        saveLocalFields(parcel, flags)
    }

    override fun writeToParcelInner(parcel: Parcel, flags: Int) {
        super.writeToParcelInner(parcel, flags)
        parcel.writeString(content)
    }

    override fun readFromParcel(parcel: Parcel) {
        readFromParcelInner(parcel)
        restoreLocalFields(parcel)
    }

    override fun readFromParcelInner(parcel: Parcel) {
        super.readFromParcelInner(parcel)
        content = parcel.readString()
    }


    override fun restoreLocalFields(parcel: Parcel) {
        super.restoreLocalFields(parcel)
        extraDbType = parcel.readLong()
    }

    override fun saveLocalFields(parcel: Parcel, flags: Int) {
        super.saveLocalFields(parcel, flags)
        parcel.writeLong(extraDbType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TChatMessage> {
        override fun createFromParcel(parcel: Parcel): TChatMessage {
            return TChatMessage(parcel)
        }

        override fun newArray(size: Int): Array<TChatMessage?> {
            return arrayOfNulls(size)
        }
    }

    //endregion
}
