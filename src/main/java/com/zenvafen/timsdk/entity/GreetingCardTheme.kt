/*
 * Describes one theme of a template: media ids, an enable flag and a text colour given as a hex
 * string. getTextColorInt turns that string into an Android ARGB int and caches it. Parceling
 * carries only the constructor values.
 */
package com.zenvafen.timsdk.entity

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class GreetingCardTheme(

    var _id: String = "",
    var name: String = "",
    var IsEnable: Boolean = false,
    var static_img_id: String = "",
    var video_id: String = "",
    var video_id_2: String = "",
    var static_img_id2: String = "",
    var TextColor: String = ""
) : Parcelable {
    /**
     * 0 means "not yet computed". A parsed colour always has alpha ff, so it is never 0 and the
     * cache holds. If TextColor changes later, the cache does not follow.
     */
    private var TextColorInt = 0
    fun getTextColorInt(): Int {
        if (TextColorInt == 0) {
            if (TextColor.isNotEmpty()) {
                // Only exactly six hex digits without a '#' are accepted. For example, "1A2B3C"
                // becomes "#ff1a2b3c", which is 0xFF1A2B3C. Strings like "#1A2B3C" or "FFF" leave
                // the value at 0 and are checked again on every call.
                if (TextColor.matches("[a-fA-F0-9]{6}".toRegex())) {
                    try {
                        TextColorInt = Color.parseColor(("#ff" + TextColor).lowercase())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return TextColorInt
    }

    override fun toString(): String {
        return "GreetingCardTheme(_id='$_id', name='$name', IsEnable=$IsEnable, static_img_id='$static_img_id', video_id='$video_id', video_id_2='$video_id_2', static_img_id2='$static_img_id2', TextColor='$TextColor', TextColorInt=$TextColorInt)"
    }

    /**
     * Reads values in writeToParcel's order. TextColorInt is not parcelled, so it starts at 0 and
     * is recomputed on demand.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() == 1.toByte(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
        parcel.writeByte(if (IsEnable) 1 else 0)
        parcel.writeString(static_img_id)
        parcel.writeString(video_id)
        parcel.writeString(video_id_2)
        parcel.writeString(static_img_id2)
        parcel.writeString(TextColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GreetingCardTheme> {
        override fun createFromParcel(parcel: Parcel): GreetingCardTheme {
            return GreetingCardTheme(parcel)
        }

        override fun newArray(size: Int): Array<GreetingCardTheme?> {
            return arrayOfNulls(size)
        }
    }

}
