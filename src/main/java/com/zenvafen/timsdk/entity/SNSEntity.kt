/*
 * Represents one SNS post with its visibility lists, media, praises and comments, and passes it
 * between components as a Parcelable. UserId, the two uid lists, Content and Media_List are stored
 * by SNSRequestEntity, and the remaining fields are held here. writeToParcel and the parcel
 * constructor share one field order that ends with praiseCount and commentCount, which the
 * constructor reads after the primary constructor has run. initSNS fills in missing media ids and
 * has each media item parse its content, and IsVoiceSNS reports whether any media item is a voice
 * message.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class SNSEntity(
    var _id:String = "", //主键
    UserId:String = "", //用户ID
    Shield_Uid_List:MutableList<String> = mutableListOf(), //屏蔽的用户ID
    Allow_Uid_List:MutableList<String> = mutableListOf(), //允许查看的用户ID
    Content:String = "",
    Media_List:MutableList<SNSMediaEntity> = mutableListOf(), //多媒体列表
    var Praise_List : MutableList<SNSPraiseEntity> = mutableListOf(), //点赞列表
    var Comment_List : MutableList<SNSCommentEntity> = mutableListOf(), //评论列表
    Pub_Time: Date? = null //发布时间
):SNSRequestEntity(UserId,Shield_Uid_List,Allow_Uid_List,Content,Media_List),Parcelable {

    /**
     * 点赞数, 默认 -1
     */
    @Transient
    var praiseCount: Int = -1

    /**
     * 评论总数, 默认 -1
     */
    @Transient
    var commentCount: Int = -1

    var Pub_Time: Date? = Pub_Time
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!,
        parcel.createStringArrayList()!!,
        parcel.readString()!!,
        parcel.createTypedArrayList(SNSMediaEntity.CREATOR)!!,
        parcel.createTypedArrayList(SNSPraiseEntity.CREATOR)!!,
        parcel.createTypedArrayList(SNSCommentEntity.CREATOR)!!,
        Date(parcel.readLong())
    ) {
        // The counts are written after the nested lists and the time, so they are read last; this
        // is how these transient fields survive the parcel.
        praiseCount = parcel.readInt()
        commentCount = parcel.readInt()
    }

    //判定是否是语音朋友圈
    fun IsVoiceSNS() : Boolean{
        // Returns at the first voice item; an empty Media_List gives false.
        for (media in Media_List){
            if (media.Type == TMessageType.Voice){
                return true
            }
        }
        return false
    }

    //初始化朋友圈实体类
    fun initSNS(){
        for ((index,snsMedia) in Media_List.withIndex()){
            if (snsMedia._id.isNullOrEmpty()){
                // Only empty ids are filled; for example _id "p7" at index 0 gives "p7_0".
                snsMedia._id = "${_id}_${index}"
            }
            snsMedia.parseMediaContent()
        }
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(UserId)
        parcel.writeStringList(Shield_Uid_List)
        parcel.writeStringList(Allow_Uid_List)
        parcel.writeString(Content)
        parcel.writeTypedList(Media_List)
        parcel.writeTypedList(Praise_List)
        parcel.writeTypedList(Comment_List)
        parcel.writeLong(Pub_Time?.time ?: 0)
        parcel.writeInt(praiseCount)
        parcel.writeInt(commentCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SNSEntity> {
        override fun createFromParcel(parcel: Parcel): SNSEntity {
            return SNSEntity(parcel)
        }

        override fun newArray(size: Int): Array<SNSEntity?> {
            return arrayOfNulls(size)
        }
    }


}
