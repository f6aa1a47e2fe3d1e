/*
 * Holds one greeting card: seven content fields plus local-only fields for sender, message id,
 * creation time, state, local file and recipient. writeToParcel and the Parcel constructor must
 * use the same field order. checkNeedShowing decides whether a card should be shown: it must come
 * from another user, be dated today and have a sender who resolves to a Friend that can chat.
 * compareTo orders cards by CreateTime.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import androidx.annotation.Keep
import java.util.Calendar

@Keep
class GreetingCard(
    var ThemeId: String = "",
    var Title: String = "",
    var Type : String = "",
    var Message: String = "",
    var Signature: String = "",
    var Time: Long = 0,
    var VoiceId: String = ""
) : Parcelable, Comparable<GreetingCard> {

    /**
     * Fields from here on are JVM-transient, so serializers that honour transient skip them, but
     * writeToParcel still writes them after the content fields.
     */
    @Transient
    var FromId: String = ""
    @Transient
    var MsgId: String = ""
    @Transient
    var CreateTime: Long = 0
    @Transient
    var state: Int = 0
    @Transient
    var localFilePath = ""
    /**卡片发送给谁*/
    @Transient
    var toUserId: String = ""

    /**
     * Matching is exact and case-sensitive, so the default empty Type makes both this and
     * isShowInWatch false.
     */
    val isShowInApp: Boolean
        get() = "App" == Type

    val isShowInWatch: Boolean
        get() = "Watch" == Type

    fun setShowInApp() {
        Type = "App"
    }

    fun setShowInWatch() {
        Type = "Watch"
    }

    companion object CREATOR : Parcelable.Creator<GreetingCard> {
        const val MSG_UNREAD = 0
        const val MSG_READ = 1
        const val MSG_SENT = 2
        const val MSG_SENT_FAIL = 3
        const val MSG_DOWNED = 4 //下载完成
        const val MSG_DOWN_FAIL = 5//下载失败

        override fun createFromParcel(parcel: Parcel): GreetingCard {
            return GreetingCard(parcel)
        }

        override fun newArray(size: Int): Array<GreetingCard?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side would
     * shift every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!
    ) {
        FromId = parcel.readString()!!
        MsgId = parcel.readString()!!
        CreateTime = parcel.readLong()
        state = parcel.readInt()
        localFilePath = parcel.readString()!!
        toUserId = parcel.readString()!!
    }

    /**
     * An empty FromId, an unknown current user or a card sent by the current user all give false.
     */
    fun checkNeedShowing(): Boolean {
        if (FromId.isNotEmpty() && !TimSdk.curUserId.isNullOrEmpty() && FromId != TimSdk.curUserId) {
            val curCalNow = Calendar.getInstance()
            val atime = SystemTimeAdjuster.computeSynchronizedTime().toLong()
            curCalNow.timeInMillis = atime
            val cardCal = Calendar.getInstance()
            cardCal.timeInMillis = Time
            // "Same day" means equal year and day of year in the default time zone, measured
            // against synchronized time. A card stamped 08:00 passes at 23:00 that day and fails
            // at 00:01 the next day.
            if (curCalNow.get(Calendar.YEAR) == cardCal.get(Calendar.YEAR)
                && curCalNow.get(Calendar.DAY_OF_YEAR) == cardCal.get(Calendar.DAY_OF_YEAR)
            ) {
                // A session that is not a Friend falls through to the database lookup. A friend
                // that is still null gives false through the elvis.
                return (TSessionManager.getSession(FromId) as? Friend ?: run {
                    var friend: Friend? = null
                    // friend stays null unless loadFriend runs the lambda before it returns.
                    IMDaoHelper.findFriend(FromId, false, false) { friend = it }
                    if(friend==null){
                        TimSdk.getFriendGroups(object : RequestCallback<List<FriendGroup>>() {})
                    }
                    return@run friend
                })?.canChat()
                    ?: false

            }
        }
        return false
    }

    override fun toString(): String {
        return "GreetingCard(MsgId='$MsgId', ThemeId='$ThemeId', Title='$Title', Type='$Type', Message='$Message', Signature='$Signature', Time=$Time, VoiceId='$VoiceId', FromId='$FromId', CreateTime=$CreateTime)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ThemeId)
        parcel.writeString(Title)
        parcel.writeString(Type)
        parcel.writeString(Message)
        parcel.writeString(Signature)
        parcel.writeLong(Time)
        parcel.writeString(VoiceId)
        parcel.writeString(FromId)
        parcel.writeString(MsgId)
        parcel.writeLong(CreateTime)
        parcel.writeInt(state)
        parcel.writeString(localFilePath)
        parcel.writeString(toUserId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Sorts ascending, oldest CreateTime first. Equal times compare as 0 whatever the other fields
     * hold.
     */
    override fun compareTo(other: GreetingCard): Int {
        if (this.CreateTime < other.CreateTime) return -1 else if (this.CreateTime > other.CreateTime) return 1
        return 0
    }


}
