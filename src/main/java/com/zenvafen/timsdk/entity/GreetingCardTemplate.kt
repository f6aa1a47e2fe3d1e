/*
 * Describes a card template: an id, a name, an enable flag, an image id and an optional list of
 * GreetingCardTheme. It travels between components as a Parcelable. The companion also holds
 * occasion name strings. Parceling writes the themes as a typed list, and each theme serializes
 * itself.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class GreetingCardTemplate(
    var _id: String = "",
    var name: String = "",
    var IsEnable: Boolean = false,
    var static_img_id: String = "",
    var items: MutableList<GreetingCardTheme>? = null
) : Parcelable {

    /**
     * Starts at -1, meaning no theme has been chosen. Although it is transient, it is still
     * parcelled as the last value.
     */
    @Transient
    var currentThemeIndex: Int = -1

    companion object CREATOR : Parcelable.Creator<GreetingCardTemplate> {
        override fun createFromParcel(parcel: Parcel): GreetingCardTemplate {
            return GreetingCardTemplate(parcel)
        }

        override fun newArray(size: Int): Array<GreetingCardTemplate?> {
            return arrayOfNulls(size)
        }

        const val greeting_card_birthday = "Birthday"
        const val greeting_card_mother_day = "Mother's Day"
        const val greeting_card_father_day = "Father's Day"
        const val greeting_card_christmas = "Christmas"
        const val greeting_card_thanksgiving = "Thanksgiving"
        const val greeting_card_halloween = "Halloween"
        const val greeting_card_easter = "Easter"


    }

    /**
     * createTypedArrayList uses GreetingCardTheme's companion as its Creator, and a null items
     * list read back stays null. Any non-zero byte reads as true, which covers the 1/0 that
     * writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.createTypedArrayList(GreetingCardTheme)
    ) {
        currentThemeIndex = parcel.readInt()
    }

    override fun toString(): String {
        return "GreetingCardTemplate(_id='$_id', name='$name', IsEnable=$IsEnable, static_img_id='$static_img_id', items=$items, currentThemeIndex=$currentThemeIndex)"
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
        parcel.writeByte(if (IsEnable) 1 else 0)
        parcel.writeString(static_img_id)
        parcel.writeTypedList(items)
        parcel.writeInt(currentThemeIndex)
    }

    override fun describeContents(): Int {
        return 0
    }


}
