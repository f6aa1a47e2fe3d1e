/*
 * Holds one server entry (id, name, web and MQTT URLs, a plain URL and whether MQTT needs SSL) and
 * makes it Parcelable so it can travel in Android bundles and intents. The parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class ServerInfo(
    var Id:Int = -1,
    var Name:String = "",
    var Main_Web_Url:String = "",
    var Main_MQTT_Url:String = "",
    var Url:String = "",
    var MqttSslRequired: Boolean = false) : Parcelable{

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null string becomes "", and
     * the SSL flag is true only for byte 1.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() == 1.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(Id)
        parcel.writeString(Name)
        parcel.writeString(Main_Web_Url)
        parcel.writeString(Main_MQTT_Url)
        parcel.writeString(Url)
        parcel.writeByte(if (MqttSslRequired) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServerInfo> {
        override fun createFromParcel(parcel: Parcel): ServerInfo {
            return ServerInfo(parcel)
        }

        override fun newArray(size: Int): Array<ServerInfo?> {
            return arrayOfNulls(size)
        }
    }
}
