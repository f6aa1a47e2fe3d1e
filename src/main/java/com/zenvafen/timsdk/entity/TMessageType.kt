/*
 * Lists the message kinds, each paired with the string it takes in JSON, and converts in both
 * directions through the GsonEnum serialize and deserialize methods.
 */
package com.zenvafen.timsdk.entity

/**
 * Ordinals are written into parcels by TChatMessage, so reordering or inserting entries changes
 * how stored parcels read back.
 */
enum class TMessageType(val type: String) : GsonEnum<TMessageType> {
    /**
     * Voip_Voice and Voip_Video share wire strings with Voice and Video, so deserialize never
     * yields them; TChatMessage.checkIfNeedConvertRelativeField sets them from extraDbType.
     */
    Voip_Voice("Voice"),
    Voip_Video("Video"),

    Text("Text"),
    Picture("Picture"),
    Emoji("Emoji"),
    Voice("Voice"),
    Video("Video"),
    File("File"),
    GreetingCard("GreetingCard"),
    Music("Music"),
    Internal_Image("Internal_Image"),//非用户头像图像

    GroupSystemNotification("GSN"),//群系统消息  dbtype 会加入对应id来区分不同类型系统消息
    User_Friend_Invitation("User_Friend_Invitation"),// 友邻命令类消息
    User_Friend_Reject("User_Friend_Reject"),// 友邻命令类消息
    User_Friend_Agree("User_Friend_Agree"),// 友邻命令类消息
    User_Friend_Shield("User_Friend_Shield"),// 友邻命令类消息
    User_Friend_Delete("User_Friend_Delete"),// 友邻命令类消息

    //系统消息
    Sys_Device_OS_Has_New_VersioFn("Device_OS_Has_New_VersioFn"),
    Sys_Device_Upgrade_Software_To_Latest_Version("Device_Upgrade_Software_To_Latest_Version"),
    Sys_Notice("Notice"),
    Sys_App_Has_New_Version("App_Has_New_Version"),
    Sys_Device_IMOpt_Log("Device_IMOpt_Log"),

    ;

    companion object {
        /**
         * True for the five Sys_ entries and false for every chat, friend and group type.
         */
        fun isSystemMsg(msgType: TMessageType): Boolean {
            return when (msgType) {
                Sys_Device_OS_Has_New_VersioFn -> true
                Sys_Device_Upgrade_Software_To_Latest_Version -> true
                Sys_Notice -> true
                Sys_App_Has_New_Version -> true
                Sys_Device_IMOpt_Log -> true
                else -> false
            }
        }
    }

    override fun serialize(): String {
        return this@TMessageType.type
    }

    /**
     * Matches on each entry's wire string and returns null for unknown strings; the receiver isn't
     * used, so any entry can serve to call it.
     */
    override fun deserialize(jsonEnum: String): TMessageType? {
        return when (jsonEnum) {
            Text.type -> Text
            Picture.type -> Picture
            Emoji.type -> Emoji
            Voice.type -> Voice
            Video.type -> Video
            File.type -> File
            GreetingCard.type -> GreetingCard
            Music.type -> Music
            Internal_Image.type -> Internal_Image
            GroupSystemNotification.type -> GroupSystemNotification
            User_Friend_Invitation.type -> User_Friend_Invitation
            User_Friend_Reject.type -> User_Friend_Reject
            User_Friend_Agree.type -> User_Friend_Agree
            User_Friend_Shield.type -> User_Friend_Shield
            User_Friend_Delete.type -> User_Friend_Delete
            Sys_Device_OS_Has_New_VersioFn.type -> Sys_Device_OS_Has_New_VersioFn
            Sys_Device_Upgrade_Software_To_Latest_Version.type -> Sys_Device_Upgrade_Software_To_Latest_Version
            Sys_Notice.type -> Sys_Notice
            Sys_App_Has_New_Version.type -> Sys_App_Has_New_Version
            Sys_Device_IMOpt_Log.type -> Sys_Device_IMOpt_Log
            else -> null
        }
    }
}
