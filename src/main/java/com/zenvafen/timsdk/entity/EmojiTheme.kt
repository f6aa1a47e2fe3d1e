/*
 * Holds an emoji theme, which groups EmojiEntity items, and parcels its four strings plus the item
 * list. The Parcel constructor reads them back in write order.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.utils.NoProguard

@NoProguard
open class EmojiTheme(
        var _id: String = "",
        var name: String = "",
        var img_id: String,
        var img_select_id: String = "",
        var items: MutableList<EmojiEntity>? = null) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
        parcel.writeString(img_id)
        parcel.writeString(img_select_id)
        // A null list is written as an absent marker and read back as null; each item is written
        // as a Parcelable.
        parcel.writeList(items)
    }

    companion object CREATOR : Parcelable.Creator<EmojiTheme> {
        override fun createFromParcel(parcel: Parcel): EmojiTheme {
            return EmojiTheme(parcel)
        }

        override fun newArray(size: Int): Array<EmojiTheme?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The class loader lets the parcel create EmojiEntity items. as? yields null instead of
     * throwing when the list cannot be cast.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readArrayList(EmojiEntity::class.java.classLoader) as? MutableList<EmojiEntity>
    )
}
