/*
 * Represents one function switch: a name, an enabled flag, and an optional map of extra JSON
 * fields. DeviceFunctionSwitchData fills this map from server data and flattens it out again for
 * request JSON. The map stays null until addExtraData first creates it. In a Parcel it travels as
 * a single JSON string after the name and flag.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.LinkedHashMap

class DeviceFunctionSwitchItem(var Function_Name : String = "",var IsEnable: Boolean = true) : Serializable,Parcelable{

    companion object CREATOR : Parcelable.Creator<DeviceFunctionSwitchItem> {

        override fun createFromParcel(parcel: Parcel): DeviceFunctionSwitchItem {
            return DeviceFunctionSwitchItem(parcel)
        }

        override fun newArray(size: Int): Array<DeviceFunctionSwitchItem?> {
            return arrayOfNulls(size)
        }
    }

    //非固有字段的扩展数据
    @get:JvmName("extraDataField") @set:JvmName("extraDataField")
    var _extraData: MutableMap<String, JsonElement>? = null

    /**
     * The map is created on first use, and a repeated key replaces its earlier value. The typed
     * overloads below wrap the value in a JsonPrimitive, or store JsonNull for null, so every
     * entry is a JsonElement.
     */
    fun addExtraData(key: String, value: JsonElement) {
        if (_extraData == null) {
            _extraData = mutableMapOf()
        }
        _extraData!![key] = value
    }

    fun addExtraData(key: String, value: Boolean?){
        if (_extraData == null) {
            _extraData = mutableMapOf()
        }
        _extraData!![key] = if (value == null) JsonNull.INSTANCE else JsonPrimitive(value)
    }

    fun addExtraData(key: String, value: String?){
        if (_extraData == null) {
            _extraData = mutableMapOf()
        }
        _extraData!![key] = if (value == null) JsonNull.INSTANCE else JsonPrimitive(value)
    }

    fun addExtraData(key: String, value: Number?){
        if (_extraData == null) {
            _extraData = mutableMapOf()
        }
        _extraData!![key] = if (value == null) JsonNull.INSTANCE else JsonPrimitive(value)
    }

    /**
     * Returns null both when no extras were ever added and when the key is absent.
     */
    fun getExtraData(key: String): JsonElement?{
        return _extraData?.get(key)
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect this item and its
     * later serialization.
     */
    fun get_extraData(): MutableMap<String, JsonElement>? {
        return _extraData
    }

    fun set_extraData(mutableMap: MutableMap<String, JsonElement>?){
        _extraData = mutableMap
    }

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    ) {
        //_extraData以json字符串的形式写入Parcel
        val extraDataJson = parcel.readString()
        // A null string means the item had no extra map when it was written; parsing into a
        // LinkedHashMap keeps the JSON key order.
        if (extraDataJson != null) {
            _extraData = Gson().fromJson<MutableMap<String, JsonElement>>(
                extraDataJson,
                (TypeToken.getParameterized(
                    LinkedHashMap::class.java,
                    String::class.java,
                    JsonElement::class.java
                ) as TypeToken<LinkedHashMap<String, JsonElement>>).type
            )
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Function_Name)
        // The flag is written as one byte, 1 or 0, which the Parcel constructor reads back with
        // its != 0 check.
        parcel.writeByte(if (IsEnable) 1 else 0)
        parcel.writeString(_extraData?.let {
            Gson().toJson(it)
        })
    }

    override fun describeContents(): Int {
        return 0
    }
}
