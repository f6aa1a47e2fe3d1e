/*
 * One page of favorites, holding a total count and the rows of the page.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class IMFavoritePage(
    var Total: Int,
    var Rows: ArrayList<IMFavoriteData>
) : Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(Total)
        // writeList writes each element as a generic value, and the reader needs the
        // IMFavoriteData class loader to rebuild the rows.
        parcel.writeList(Rows)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IMFavoritePage> {
        override fun createFromParcel(parcel: Parcel): IMFavoritePage {
            return IMFavoritePage(parcel)
        }

        override fun newArray(size: Int): Array<IMFavoritePage?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * readArrayList returns an untyped list, so the elements are cast to IMFavoriteData without
     * being checked.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readArrayList(IMFavoriteData::class.java.classLoader) as ArrayList<IMFavoriteData>
    )


}
