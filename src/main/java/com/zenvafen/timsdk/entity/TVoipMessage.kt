package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.utils.Keep
import java.util.Date

@Keep
class TVoipMessage(msgId: String="", from: String="", to: String="", type: TMessageType=TMessageType.Voip_Voice, date : Date? = null, var cmd: VoipCmd=VoipCmd.Voip_Call, var text_msg: String?= "") : BaseTMessage(msgId, from, to, type, date) {
    /**
     * Only set directly by init and the Parcel paths; checkIfNeedConvertRelativeField reads it to
     * recover cmd and whether the call was video.
     */
    var extraDbType = 0L
    var isIncoming = false
    var isCloseBySelf = false
    var callStartTime: Long = 0
    var callEndTime: Long = 0

    init {
        // Plain Voice and Video are normalised to their Voip variants, so after construction type
        // is only Voip_Voice, Voip_Video or some unrelated type.
        if (this.type == TMessageType.Voice)
            this.type = TMessageType.Voip_Voice
        else if (this.type == TMessageType.Video)
            this.type = TMessageType.Voip_Video

        // Video calls pass 1 and everything else passes 0, so the Voip_Video check must come after
        // the normalisation above.
        val tmpType = if (this.type == TMessageType.Voip_Video) 1 else 0
        when(this.type) {
            TMessageType.Voip_Voice,
            TMessageType.Voip_Video -> {
                this.extraDbType = VoipCmd.addVoipType(cmd.extraDbType, tmpType)
            }
            else -> {}
        }

    }

    /**
     * Fields are read in a fixed order (ids, type ordinal, date as millis with 0 meaning null, cmd
     * ordinal, text_msg), which has to match the order writeToParcel emits them; a type or cmd
     * ordinal outside the enum range throws.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, TMessageType.values()[parcel.readInt()], parcel.readLong().let { if (it != 0L) Date(it) else null }, VoipCmd.values()[parcel.readInt()], parcel.readString()) {
        // Overwrites the extraDbType that init just computed with the value that was written to
        // the parcel.
        extraDbType = parcel.readLong()
        restoreLocalFields(parcel)
    }

    fun checkIfNeedConvertRelativeField() {
        if (this.type == TMessageType.Video || type == TMessageType.Voice) {
            if (VoipCmd.isVoip(this.extraDbType)) {
                //voip msg，从数据库读取数据后更新内存中对象数据
                val tmpCmd = VoipCmd.findCmdByExtraDbType(this.extraDbType)
                if (tmpCmd != null)
                    this.cmd = tmpCmd
                this.type = if (VoipCmd.isVideoVoip(this.extraDbType)) TMessageType.Voip_Video else TMessageType.Voip_Voice
                if (!(text_msg.isNullOrEmpty())) {
                    val list = text_msg!!.split(",")
                    // Exactly four comma-separated fields are required; for example
                    // "true,false,100,200" gives isIncoming false (first field is negated),
                    // isCloseBySelf false, callStartTime 100, callEndTime 200.
                    if (list.size == 4) {
                        //表示通话发生过
                        try {
                            isIncoming = !list[0].toBoolean()
                            isCloseBySelf = list[1].toBoolean()
                            callStartTime = list[2].toLong()
                            callEndTime = list[3].toLong()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    override fun generateSessionId(oldSessionId: String): String {
        var tmpSessionId = oldSessionId
        // A non-empty incoming id is returned unchanged; with no current user the empty id is
        // returned as is.
        if (oldSessionId.isEmpty()) {
            if (!TimSdk.getCurUserId().isNullOrEmpty()) {
                // The peer is the side that is not the current user; if the current user is
                // neither from nor to, from is used.
                val sessionCloudId = if (TimSdk.getCurUserId() == from) to else from
                tmpSessionId = DaoKeys.helper.getSessionIdByUserId(sessionCloudId)
            }
        }
        return tmpSessionId
    }

    override fun getSessionCloudId(curUserId: String): String {
        if (curUserId.isEmpty())
            return ""
        return  if (curUserId == from) to else from
    }

    override fun readFromParcel(`in`: Parcel) {
        super.readFromParcel(`in`)
        // Reads in the same order writeToParcel writes: cmd ordinal, text_msg, extraDbType, then
        // local fields.
        cmd = VoipCmd.values()[`in`.readInt()]
        text_msg = `in`.readString()
        extraDbType = `in`.readLong()
        restoreLocalFields(`in`)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(cmd.ordinal)
        out.writeString(text_msg)
        out.writeLong(extraDbType)
        saveLocalFields(out, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toSqliteEntity(): Any {
        val result = TChatMessage(msgId, from, to, type, createTime, text_msg)
        // Recomputes the stored type code from cmd and the video flag, so the entity reflects the
        // current cmd rather than this object's extraDbType.
        result.extraDbType = VoipCmd.addVoipType(this.cmd.extraDbType, if (this.type == TMessageType.Voip_Video) 1 else 0)
        result.sessionId = sessionId
        // Lets the stored entity derive its own cmd, type and call fields from the values just
        // set.
        result.checkIfNeedConvertRelativeField()
        return result
    }

    override fun toString(): String {
        // Values are appended without escaping, so quotes or commas in text_msg appear raw in the
        // output.
        val builder = StringBuilder()
        builder.append("{")
            .append("\"from\":\"").append(from).append("\"")
            .append(", \"to\":\"").append(to).append("\"")
            .append(", \"cmd\":\"").append(cmd.name).append("\"")
            .append(", \"text_msg\":\"").append(text_msg).append("\"")
            .append("}")
        return builder.toString()
    }

    companion object CREATOR : Parcelable.Creator<TVoipMessage> {
        override fun createFromParcel(parcel: Parcel): TVoipMessage {
            return TVoipMessage(parcel)
        }

        override fun newArray(size: Int): Array<TVoipMessage?> {
            return arrayOfNulls(size)
        }
    }
}
