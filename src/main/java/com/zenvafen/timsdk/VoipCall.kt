/*
 * Holds the state of one voice or video call and lets Android pass it between components as a
 * Parcelable. The secondary constructor rebuilds a call by reading a Parcel in exactly the order
 * writeToParcel writes it, so the two must change together. The companion object is the CREATOR
 * that Android looks up for unparceling, and it also holds the close-type and call-type codes.
 */
package com.zenvafen.timsdk

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class VoipCall(var callId: String, var isSender: Boolean, var callType: Int, var isCalling: Boolean = false) : Parcelable {
    var callTime = 0L
    var startTime = 0L
    var endTime = 0L
    var id = 0L
    internal var millisUntilFinished = 0L
    var msgId = ""
    /**
     * Starts at CloseType_Cancel - 1, which is -1, one below the lowest close type, so a fresh
     * call matches none of the CloseType constants.
     */
    var closeType = CloseType_Cancel - 1

    /**
     * A null callId throws at the !! because it is the primary key of the call, while a null msgId
     * is turned into an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    ) {
        callTime = parcel.readLong()
        startTime = parcel.readLong()
        endTime = parcel.readLong()
        id = parcel.readLong()
        millisUntilFinished = parcel.readLong()
        msgId = parcel.readString() ?: ""
        closeType = parcel.readInt()
    }

    /**
     * Writes booleans as single bytes (1 or 0), which the constructor turns back into booleans by
     * comparing against zero.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(callId)
        parcel.writeByte(if (isSender) 1 else 0)
        parcel.writeInt(callType)
        parcel.writeByte(if (isCalling) 1 else 0)
        parcel.writeLong(callTime)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeLong(id)
        parcel.writeLong(millisUntilFinished)
        parcel.writeString(msgId)
        parcel.writeInt(closeType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VoipCall> {
        /**
         * Even codes describe what this side did and odd codes describe what the other party did;
         * for example, 4 is my rejection and 5 is the other party's.
         */
        const val CloseType_Cancel = 0; //呼叫中 , 我（发起者）挂断
        const val CloseType_Cancel_By_Other = 1; //呼叫中 , 对方（接受呼叫者）挂断
        const val CloseType_End = 2; //通话中 , 我挂断
        const val CloseType_End_By_Other = 3; //通话中 , 对方挂断
        const val CloseType_Reject = 4; // 我拒接
        const val CloseType_Reject_By_Other = 5; //对方拒接
        const val CloseType_Reject_InFaceTime = 6; //我拒接（FaceTime）
        const val CloseType_Reject_By_Other_InFaceTime = 7; //对方拒接（FaceTime）
        const val CloseType_Reject_DND = 8; //我拒接（DND）
        const val CloseType_Reject_By_Other_DND = 9; //对方拒接（DND）
        const val CloseType_Reject_OnlyWifi = 10;//我拒接（仅仅接受WiFi呼叫）
        const val CloseType_Reject_By_Other_OnlyWifi = 11;//对方拒接（对方仅仅接受WiFi呼叫）
        const val CloseType_Reject_LowPower = 12;//我拒接（低电量模式）
        const val CloseType_Reject_By_Other_LowPower = 13;//对方拒接（对方低电量模式）
        const val CloseType_Reject_DeviceLock = 14;//我拒接（设备锁定）
        const val CloseType_Reject_By_Other_DeviceLock = 15;//对方拒接（对方设备锁定）

        /**
         * Values for callType.
         */
        const val VoiceCall = 0
        const val VideoCall = 1

        override fun createFromParcel(parcel: Parcel): VoipCall {
            return VoipCall(parcel)
        }

        override fun newArray(size: Int): Array<VoipCall?> {
            return arrayOfNulls(size)
        }
    }
}
