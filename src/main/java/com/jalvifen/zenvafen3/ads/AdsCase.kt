/*
 * Holds one ad entry and implements Parcelable by hand so it can be passed in Intents or Bundles.
 * writeToParcel and the Parcel constructor must use the same order: the eleven constructor fields,
 * then videoSize1 and videoSize2.
 */
package com.jalvifen.zenvafen3.ads

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class AdsCase(
    var _id: String = "",
    var Name: String = "",
    var Title: String = "",
    var Img1_id: String = "",
    var Img2_id: String? = "",
    var Link: String? = "",
    var language: String? = "",
    var Context: String? = "",
    var PlayTimeSecond: Int = 0,
    var KeepTimeSecond: Int = 0,
    var MediaType: String = ""
) : Parcelable {

    /**
     * These are not constructor parameters, so they survive parcelling only because both
     * writeToParcel and the Parcel constructor handle them.
     */
    var videoSize1 :String = ""
    var videoSize2 :String = ""


    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(_id)
        parcel.writeString(Name)
        parcel.writeString(Title)

        parcel.writeString(Img1_id)
        parcel.writeString(Img2_id)

        parcel.writeString(Link)
        parcel.writeString(language)

        parcel.writeString(Context)
        parcel.writeInt(PlayTimeSecond)
        parcel.writeInt(KeepTimeSecond)
        parcel.writeString(MediaType)

        parcel.writeString(videoSize1)
        parcel.writeString(videoSize2)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }


    /**
     * The companion is named CREATOR, which Android requires for the Parcelable creator, and it
     * also holds the media type constants.
     */
    companion object CREATOR : Parcelable.Creator<AdsCase> {
        override fun createFromParcel(parcel: Parcel): AdsCase {
            return AdsCase(parcel)
        }

        override fun newArray(size: Int): Array<AdsCase?> {
            return arrayOfNulls(size)
        }

        const val MediaType_Image ="image"

        const val MediaType_Video = "video"
    }

    /**
     * Reads in writing order, turning null strings into empty ones. For example, a null Link comes
     * back as an empty string, so nullable fields do not round-trip exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",

        parcel.readString() ?: "",

        parcel.readString() ?: "",
        parcel.readString() ?: "",

        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),


        parcel.readInt(),

        parcel.readString() ?: "") {

        // These two reads must follow the primary constructor's reads because writeToParcel writes
        // them last.
        videoSize1 = parcel.readString() ?: ""
        videoSize2 = parcel.readString() ?: ""

    }
}
