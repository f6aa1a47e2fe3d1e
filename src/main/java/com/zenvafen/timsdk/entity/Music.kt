/*
 * Holds one track's metadata together with sender and message ids and a state code, and passes it
 * between components as a Parcelable. Equality and ordering both rest on CreateTime: equals also
 * needs songId to match, while compareTo sorts by CreateTime alone, so sorted lists run oldest
 * first. toString renders the item as JSON through Gson.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import androidx.annotation.Keep

@Keep
class Music constructor(
    var id: Long = -1,
    var type: Int = 1,
    var songId: Long = 0,
    var title: String = "",
    var artist: String = "",
    var album: String = "",
    var albumId: Long = 0,
    var coverPath: String = "",
    var duration: Long = 0,
    var path: String= "",
    var fileName: String = "",
    var FromId: String = "",
    var MsgId:String = "",
    val podcastId:String = "",
    var CreateTime: Long = 0) : Parcelable, Comparable<Music> {

    /**
     * Marked transient, so Gson leaves it out of toString's JSON, but writeToParcel still writes
     * it after state.
     */
    @Transient
    var toUserId:String = ""
    @Transient
    var state = 0

    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong()
    ) {
        // state and toUserId sit outside the constructor and are read last, matching the tail of
        // writeToParcel.
        state = parcel.readInt()
        toUserId = parcel.readString()!!
    }

    override fun equals(other: Any?): Boolean {
        if(other == null) return false
        if (other is Music) {
            val music = other
            // Two items are equal only when both songId and CreateTime match; other fields such as
            // id or path are ignored.
            if(music.songId == songId && music.CreateTime == CreateTime) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return 31 * songId.hashCode() + CreateTime.hashCode()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }



    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(type)
        parcel.writeLong(songId)
        parcel.writeString(title)
        parcel.writeString(artist)
        parcel.writeString(album)
        parcel.writeLong(albumId)
        parcel.writeString(coverPath)
        parcel.writeLong(duration)
        parcel.writeString(path)
        parcel.writeString(fileName)
        parcel.writeString(FromId)
        parcel.writeString(MsgId)
        parcel.writeString(podcastId)
        parcel.writeLong(CreateTime)
        parcel.writeInt(state)
        parcel.writeString(toUserId)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun compareTo(other: Music): Int {
        // For example, CreateTime 100 against 250 gives -1, so this item sorts first.
        return if (CreateTime < other.CreateTime) -1 else if (CreateTime > other.CreateTime) 1 else 0
    }

    companion object CREATOR : Parcelable.Creator<Music> {
        //消息状态 0  未读 1 已读 2 已发送（单选） 3 发送错误 4 已下载
        const val MSG_UNREAD = 0
        const val MSG_READ = 1
        const val MSG_SENT = 2
        const val MSG_SENT_FAIL = 3
        const val MSG_DOWNED = 4
        const val MSG_DOWN_FAIL = 5

        override fun createFromParcel(parcel: Parcel): Music {
            return Music(parcel)
        }

        override fun newArray(size: Int): Array<Music?> {
            return arrayOfNulls(size)
        }
    }

}
