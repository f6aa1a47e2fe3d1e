/*
 * Maps group commands to numeric extraDbType codes and to string names for Gson.
 * findCmdByExtraDbType turns a stored code back into a command, and deserialize turns a name back.
 */
package com.zenvafen.timsdk.entity

import androidx.annotation.Keep

//use extraDbType cmd(8388608:group created,12582912:member invited,16646144:group left,16711680:group dissolved)
@Keep
enum class GroupCmd(val extraDbType: Long): GsonEnum<GroupCmd> {
    Group_Create(8388608),
    Group_Invitation(12582912),
    Group_Delete_Member(57344),
    Group_Invitation_admin_Agree(15728640),
    Group_Invitation_admin_Reject(16252928),
    Group_Invitation_admin_Shield(16515072),
    Group_Leave(16646144),
    Group_Dissolution(16711680),
    Group_Invitation_Need_Verification(16744448);

    override fun serialize(): String {
        return name
    }

    /**
     * This is an instance method, so any constant can decode any name. The match is exact and
     * case-sensitive, and an unknown string gives null.
     */
    override fun deserialize(jsonEnum: String): GroupCmd? {
        return when(jsonEnum) {
            Group_Create.name -> Group_Create
            Group_Invitation.name -> Group_Invitation
            Group_Delete_Member.name -> Group_Delete_Member
            Group_Invitation_admin_Agree.name -> Group_Invitation_admin_Agree
            Group_Invitation_admin_Reject.name -> Group_Invitation_admin_Reject
            Group_Invitation_admin_Shield.name -> Group_Invitation_admin_Shield
            Group_Leave.name -> Group_Leave
            Group_Dissolution.name -> Group_Dissolution
            Group_Invitation_Need_Verification.name -> Group_Invitation_Need_Verification
            else -> null
        }
    }

    companion object {
        /**
         * Linear scan over all constants that returns the first one with an equal code. For
         * example, 16646144 gives Group_Leave, and an unlisted code gives null.
         */
        fun findCmdByExtraDbType(extraDbType: Long): GroupCmd? {
            values().forEach {
                if (it.extraDbType == extraDbType) return it
            }
            return null
        }
    }
}
