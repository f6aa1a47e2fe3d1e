/*
 * Holds the fields every chat message shares and writes them to a Parcel in two separate groups.
 * writeToParcelInner and readFromParcelInner carry the message identity: id, sender, receiver,
 * type and creation time. saveLocalFields and restoreLocalFields carry device-side status such as
 * session, read flag, file path, progress and forward flag. Each pair must read exactly what its
 * partner wrote, in the same order. Subclasses change behaviour through the open hooks
 * generateSessionId and getSessionCloudId.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.utils.NoProguard
import java.util.Date

@NoProguard
abstract class BaseTMessage(
    var msgId: String = "",
    from: String = "",
    to: String = "",
    open var type: TMessageType,
    var createTime: Date? = null
) : Parcelable, SqliteEntity {

    /**
     * The initializer sets the backing field directly, so the sender check below runs only on
     * later assignments and never at construction.
     */
    var to: String = to
        set(value) {
            val isToChanged = field != value
            field = value

            // Only a real change to a non-empty id is checked. Here from is the property, so
            // readFromParcelInner, which sets from before to, compares against the sender it has
            // just read.
            if (isToChanged && value != "") {
                if (value == from) {
                    notifyError(true, value)
                }
            }
        }

    var from: String = from
        set(value) {
            val isFromChanged = field != value
            field = value

            if (isFromChanged && value != "") {
                if (value == to) {
                    notifyError(false, value)
                }
            }
        }
    
    // No-op hook for a sender equal to the receiver.
    private fun notifyError(isTo: Boolean, id: String) {
    }

    /**
     * Every read goes through generateSessionId, so a subclass may derive the value, and
     * saveLocalFields stores that derived value rather than the raw field.
     */
    var sessionId: String = ""
        get() = generateSessionId(field)

    var state: Int = 0
    var localFilePath: String = ""
    var tag: Any? = null
    var isRead = false

    open fun generateSessionId(oldSessionId: String): String = oldSessionId

    open fun getSessionCloudId(curUserId: String = TimSdk.deviceIdProvider): String {
        return ""
    }
    var downloadProgress = 0f
    var uploadProgress = 0f

    internal var isForward = false
    val isForwardMsg: Boolean get() = isForward


    /**
     * Integer status codes; nothing in this class limits state to these values.
     */
    companion object {
        const val MSG_OK = 0
        const val MSG_SENDING = 1
        const val MSG_SENT = 2
        const val MSG_SENT_FAIL = 3
        const val MSG_DOWNING = 4
        const val MSG_DOWNED = 5
        const val MSG_DOWN_FAIL = 6
        const val MSG_RESOURCE_LOST = 7
    }

    open fun readFromParcel(parcel: Parcel) {
        readFromParcelInner(parcel)
    }

    open fun readFromParcelInner(parcel: Parcel) {
        msgId = parcel.readString()!!
        from = parcel.readString()!!
        to = parcel.readString()!!
        // The type is looked up by ordinal, so reordering TMessageType changes the meaning of
        // stored parcels, and a value out of range throws.
        type = TMessageType.values()[parcel.readInt()]
        val readLong = parcel.readLong()
        // 0 marks a missing time, so a Date at epoch millisecond 0 is written as 0 and reads back
        // as null.
        createTime = if (readLong != 0L) Date(readLong) else null
    }

    /**
     * writeToParcel never calls this, so callers must pair it with saveLocalFields. Booleans
     * travel as one byte, where 1 means true.
     */
    open fun restoreLocalFields(parcel: Parcel) {
        sessionId = parcel.readString()!!
        state = parcel.readInt()
        isRead = parcel.readByte().toInt() == 1
        localFilePath = parcel.readString()!!
        downloadProgress = parcel.readFloat()
        uploadProgress = parcel.readFloat()
        isForward = parcel.readByte().toInt() == 1
    }

    open fun saveLocalFields(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionId)
        parcel.writeInt(state)
        parcel.writeByte(if (isRead) 1.toByte() else 0.toByte())
        parcel.writeString(localFilePath)
        parcel.writeFloat(downloadProgress)
        parcel.writeFloat(uploadProgress)
        parcel.writeByte(if (isForward) 1.toByte() else 0.toByte())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        writeToParcelInner(parcel, flags)
    }

    open fun writeToParcelInner(parcel: Parcel, flags: Int) {
        parcel.writeString(msgId)
        parcel.writeString(from)
        parcel.writeString(to)
        parcel.writeInt(type.ordinal)
        parcel.writeLong(createTime?.time ?: 0L)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The message object itself serves as the storage entity.
     */
    override fun toSqliteEntity(): Any = this
}
