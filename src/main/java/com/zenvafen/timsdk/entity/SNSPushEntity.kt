/*
 * Carries one push about social activity. The type field holds one of the companion's strings, and
 * it decides how the ids and the optional NewEntity should be read.
 */
package com.zenvafen.timsdk.entity

/**
 * 处理消息推送类使用的数据结构.
 */
class SNSPushEntity(){

    /**
     * 推送类型
     * @see TYPE_SNS_DashBoard_New
     * @see TYPE_SNS_DashBoard_Delete
     * @see TYPE_SNS_Comment_New
     * @see TYPE_SNS_Comment_Delete
     * @see TYPE_SNS_Praise_New
     * @see TYPE_SNS_SNS_Praise_Cancel
     * @see TYPE_SNS_Comment_Praise_New
     * @see TYPE_SNS_Comment_Praise_Cancel
     */
    var type: String = ""

    /**
     * 推送对象ID
     */
    var SNS_Entity_Id: String = ""

    /**
     * 接收自的用户ID
     */
    var FromUserId: String = ""

    /**
     * 新增对象的id
     */
    var NewId: String = ""

    /**
     * 新增的具体内容
     */
    var NewEntity: SNSEntity? = null

    constructor(type:String,
                SNS_Entity_Id: String,
                FromUserId :String,
                NewId :String,
                NewEntity :SNSEntity?
    ):this(){
        this.type = type

        this.SNS_Entity_Id = SNS_Entity_Id

        this.FromUserId = FromUserId

        this.NewId = NewId

        this.NewEntity = NewEntity

    }

    /**
     * TYPE_SNS_SNS_Praise_Cancel's value is "SNS_Praise_Cancel", without the doubled prefix in its
     * name, so match by the value and not the name.
     */
    companion object {

        const val TYPE_SNS_DashBoard_New = "SNS_DashBoard_New"

        const val TYPE_SNS_DashBoard_Delete = "SNS_DashBoard_Delete"

        const val TYPE_SNS_Comment_New = "SNS_Comment_New"

        const val TYPE_SNS_Comment_Delete = "SNS_Comment_Delete"

        /**
         * Post likes and comment likes use separate strings for new and cancel.
         */
        const val TYPE_SNS_Praise_New  = "SNS_Praise_New"

        const val TYPE_SNS_Comment_Praise_New  = "SNS_Comment_Praise_New"

        const val TYPE_SNS_Comment_Praise_Cancel  = "SNS_Comment_Praise_Cancel"

        const val TYPE_SNS_SNS_Praise_Cancel  = "SNS_Praise_Cancel"

    }

}
