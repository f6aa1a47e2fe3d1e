/*
 * Holds one comment on an SNS post, with its media and praise lists, and passes it between
 * components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so both sides must change together. After loading, initComment ties
 * the media and praise children to the post id and this comment's id. Comments sort by Time
 * through compareTo, earliest first, and comments without a time come ahead of timed ones.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * ToUserId, Content, Comment_id and Media_List are passed up to and stored by
 * SNSCommentRequestEntity; only the other parameters become properties declared here.
 */
open class SNSCommentEntity(
    var _id:String = "", //主键
    var snsId:String = "", //SNS_ID
    var UserId:String = "", //评论用户ID
    ToUserId:String = "", //回复用户ID
    Content:String = "",
    Comment_id:String = "",
    Media_List:MutableList<SNSMediaEntity> = mutableListOf(), //评论内容可以添加多媒体
    var Praise_List : MutableList<SNSPraiseEntity> = mutableListOf(), //点赞列表
    Time: Date? = null //评论时间
):SNSCommentRequestEntity(
    ToUserId,
    Content,
    Comment_id,
    Media_List,
),Parcelable,Comparable<SNSCommentEntity> {

    /**
     * Neither reply list is written to the parcel, so both are empty on any copy created from a
     * parcel.
     */
    @Transient
    var replyCommentList : MutableList<SNSCommentEntity> = mutableListOf() //这条消息评论的回复列表

    @Transient
    var lowLevelReplyCommentList : MutableList<SNSCommentEntity> = mutableListOf() //这条回复评论的评论列表

    /**
     * 评论时间
     */
    var Time: Date? = Time

    /**
     * writeToParcel writes 0 for a null Time, so such a comment comes back with a Date at epoch 0
     * rather than null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createTypedArrayList(SNSMediaEntity.CREATOR)!!,
        parcel.createTypedArrayList(SNSPraiseEntity.CREATOR)!!,
        Date(parcel.readLong())
    ) {
    }

    //初始化评论实体类
    fun initComment(snsId:String){
        this.snsId = snsId
        for ((index,entity) in Media_List.withIndex()){
            if (entity._id.isNullOrEmpty()){
                // Only empty ids are filled; for example _id "c1", snsId "s9" and index 2 give
                // "SC_c1_s9_2".
                entity._id = "SC_${_id}_${snsId}_$index"
            }
            entity.parseMediaContent()
        }
        Praise_List.forEach {
            it.snsId = snsId
            it.commentId = _id
        }
    }

    companion object CREATOR : Parcelable.Creator<SNSCommentEntity> {
        override fun createFromParcel(parcel: Parcel): SNSCommentEntity {
            return SNSCommentEntity(parcel)
        }

        override fun newArray(size: Int): Array<SNSCommentEntity?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(snsId)
        parcel.writeString(UserId)
        parcel.writeString(ToUserId)
        parcel.writeString(Content)
        parcel.writeString(Comment_id)
        parcel.writeTypedList(Media_List)
        parcel.writeTypedList(Praise_List)
        parcel.writeLong(Time?.time ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun compareTo(other: SNSCommentEntity): Int {
        val thisTime = this.Time?.time
        val otherTime = other.Time?.time
        return if (thisTime != null && otherTime != null) {
            when {
                thisTime < otherTime -> {
                    -1
                }
                thisTime > otherTime -> {
                    1
                }
                else -> {
                    0
                }
            }
        } else {
            // When either time is null, an untimed comment sorts before a timed one, a timed one
            // sorts after an untimed one, and two untimed comments compare equal.
            when {
                otherTime != null -> {
                    -1
                }
                thisTime != null -> {
                    1
                }
                else -> {
                    0
                }
            }
        }
    }

}
