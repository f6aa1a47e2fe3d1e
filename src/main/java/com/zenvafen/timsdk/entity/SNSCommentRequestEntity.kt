/*
 * Carries the reply target, text, comment id and media that SNSCommentEntity extends.
 */
package com.zenvafen.timsdk.entity

open class SNSCommentRequestEntity(
    var ToUserId:String = "", //回复用户ID
    var Content:String = "",
    var Comment_id:String = "",
    var Media_List:MutableList<SNSMediaEntity> = mutableListOf(), //评论内容可以添加多媒体
) {
}
