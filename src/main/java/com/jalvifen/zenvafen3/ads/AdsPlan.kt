/*
 * Holds one ad plan, with its identity, an optional start and end time, a play count, per-language
 * ad cases and targeting tag lists, and carries it between Android components as a Parcelable. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them.
 * getCurrentAdsCase chooses one entry of Items using the language in AppConfig.
 */
package com.jalvifen.zenvafen3.ads

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.jalvifen.zenvafen3.config.AppConfig
import java.util.Date

@Keep
class AdsPlan(
    var _id: String = "",
    var Name: String = "",
    var Type: String = "",

    var StartTime: Date? = null,
    var EndTime: Date? = null,

    var PlayCount: Int = 0,

    var Items: List<AdsCase>? = ArrayList(),


    var Tag_AppVersion_android: List<String> = ArrayList(),
    var Tag_AppVersion_ios: List<String> = ArrayList(),
    var Tag_AppType: List<String> = ArrayList(),
    var Tag_DeviceType: List<String> = ArrayList()
) : Parcelable {


    /**
     * Reads must mirror writeToParcel field for field, so reordering either side alone would put
     * values into the wrong properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",

        (parcel.readLong()).let {
            // Zero means the date was null when written, so a date at exactly epoch zero also
            // comes back as null.
            if (it == 0L) null else Date(it)
        },
        (parcel.readLong()).let {
            if (it == 0L) null else Date(it)
        },
        parcel.readInt(),


        parcel.createTypedArrayList(AdsCase.CREATOR) as MutableList<AdsCase>?,

        parcel.createStringArrayList()!!,

        parcel.createStringArrayList()!!,

        parcel.createStringArrayList()!!,

        parcel.createStringArrayList()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(Name)
        parcel.writeString(Type)

        // Null dates are written as 0L because a long cannot be null.
        parcel.writeLong(StartTime?.time ?: 0L)
        parcel.writeLong(EndTime?.time ?: 0L)

        parcel.writeInt(PlayCount)

        parcel.writeTypedList(Items)

        parcel.writeStringList(Tag_AppVersion_android)
        parcel.writeStringList(Tag_AppVersion_ios)
        parcel.writeStringList(Tag_AppType)
        parcel.writeStringList(Tag_DeviceType)
    }

    // Picks the case for the current language, falling back to the English one
    fun getCurrentAdsCase(): AdsCase? {

        val items = Items

        // A null Items list yields no case.
        if (items==null) return null

        var us: AdsCase? = null
        var cn: AdsCase? = null
        val currentLanguage = AppConfig.getLocale().language

        // An English case is remembered as a fallback, but a case in the current language ends the
        // loop. For items [en, fr, zh] and language zh the result is zh, for language de it is en,
        // and with no match and no English case it is null.
        for (item in items) {
            if (item.language == "en") {
                us = item
            }

            if (item.language == currentLanguage) {
                cn = item
                break
            }
        }
        return if (cn != null) cn else us
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcelable.Creator that Android uses to rebuild plans, which also holds the ad type
     * strings.
     */
    companion object CREATOR : Parcelable.Creator<AdsPlan> {
        override fun createFromParcel(parcel: Parcel): AdsPlan {
            return AdsPlan(parcel)
        }

        override fun newArray(size: Int): Array<AdsPlan?> {
            return arrayOfNulls(size)
        }

        // Advertisement Type list
        val TYPE_APP_Start: String = "APP_Start"
        val TYPE_APP_Tip: String = "APP_Tip"
        val TYPE_APP_Banner: String = "APP_Banner"
    }

}
