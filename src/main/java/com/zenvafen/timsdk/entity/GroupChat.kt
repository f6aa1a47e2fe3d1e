/*
 * Represents a group conversation as a session whose id comes from the group _id, and keeps a
 * "|"-joined string of member user ids in step with the Member list. load fetches members and
 * refreshes unread count and latest message through IMDaoHelper. canChat checks that string
 * against the current user. Parcels carry ids, name, creator, members and the exists flag.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.SdkConstants
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.convertConnectedString
import androidx.annotation.Keep

@Keep
class GroupChat(var _id: String = "",
                var GroupName: String = "",
                var CreatUserId: String = "") : TSession(),
    Parcelable {

    override val id: String
        get() {
        return _id
    }

    /**
     * Derived on every read from _id through DaoKeys.helper, so changing _id changes the session
     * id.
     */
    override val sessionId: String
        get() = DaoKeys.helper.toSessionId(_id)

    override val sessionTitle: String
        get() = this.GroupName

    var memberList: String = ""

    var isExist = true

    /**
     * Every assignment rebuilds memberList. For members with ids "a" and "b" it becomes "a|b".
     * Assigning null leaves it empty.
     */
    var Member: List<GroupMember>? = null
        set(value) {
          TimSdkLog.logger.debug(msg = "GroupChat $GroupName setMember() called")
            field = value
            memberList = ""
            value?.let { memberList = value.convertConnectedString("|") {
                it.UserId
            } }
        }

    override fun load(force: Boolean, callback: () -> Unit) {

        // Both lookups run inside TimSdk.runLocked, and force is passed straight through.
        TimSdk.runLocked(force) {

            var sessionId = sessionId
            //load member
            IMDaoHelper
                .findGroupMembers(sessionId, true, false) {
                    // Goes through the Member setter, so memberList is refreshed along with the
                    // list.
                    Member = it
                }

            // reload unread count and latest message
            IMDaoHelper.findNewestMessageWithUnReadCount(
                sessionId,
                true,
                SdkConstants.isEnabled(),
                false
            ) { unread, message ->
                unReadCount = unread
                latestNewMessage = message
            }
        }

    }

    override fun canChat(): Boolean {
        // Rebuilds memberList when it is empty but members are present. The check then needs
        // isExist true and the current user id inside that joined string.
        if(memberList.isNullOrEmpty() && Member != null)
            memberList = Member!!.convertConnectedString("|"){it.UserId}
        return isExist && memberList.contains(TimSdk.userId)
    }

    /**
     * memberList is never written. On read, assigning Member through the setter rebuilds it. The
     * field order must match the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(GroupName)
        parcel.writeString(CreatUserId)
        parcel.writeTypedList(Member)
        parcel.writeByte(if (isExist) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!) {
        // Must come after the three strings and before the flag byte, the same order writeToParcel
        // used.
        Member = parcel.createTypedArrayList(GroupMember)
        isExist = parcel.readByte() == 1.toByte()
    }

    companion object CREATOR : Parcelable.Creator<GroupChat> {
        override fun createFromParcel(parcel: Parcel): GroupChat {
            return GroupChat(parcel)
        }

        override fun newArray(size: Int): Array<GroupChat?> {
            return arrayOfNulls(size)
        }
    }

}
