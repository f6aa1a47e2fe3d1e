/*
 * Holds a device's list of on/off function switches and converts it between server JSON, Parcel
 * form and a default set. createDefault builds the list by reflecting over DeviceFunctionSwitch
 * constants. fillExtraData copies fields beyond Function_Name and IsEnable from server JSON into
 * each matching item's extra data. toJsonParams reverses this by serializing with Gson and lifting
 * each item's _extraData back into plain item fields. The Parcel constructor and writeToParcel
 * must keep the same order: _id, Items, Change.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.config.DeviceFunctionSwitch
import java.io.Serializable
import java.lang.reflect.Modifier

class DeviceFunctionSwitchData(var _id: String = "",
                               var Items: ArrayList<DeviceFunctionSwitchItem>? = null,
                               var Change: String = ""
                               ) : Serializable, Parcelable {

    /**
     * Items are matched to JSON entries by Function_Name, and only the first matching entry counts
     * for each item. Unmatched items and unmatched entries are left alone, and nothing happens
     * when Items or the JSON Items array is null.
     */
    fun fillExtraData(dfsJsonObject: JsonObject) {
        val dfsItemsJsonArray = dfsJsonObject.getAsJsonArray("Items")
        Items?.let { items ->
            dfsItemsJsonArray?.apply {
                val itemCount = size()
                items.forEach {
                    for (index in 0 until itemCount) {
                        val itemJsonObject = get(index)?.asJsonObject
                        if (itemJsonObject == null) {
                            continue
                        } else {
                            if (it.Function_Name == itemJsonObject["Function_Name"].asString) {
                                // More than two keys means the entry has fields besides
                                // Function_Name and IsEnable; for example, {Function_Name,
                                // IsEnable, Level} copies only Level.
                                if (itemJsonObject.size()>2) {
                                    itemJsonObject.keySet().forEach { key ->
                                        if (key != "Function_Name" && key != "IsEnable") {
                                            val element = itemJsonObject[key]
                                            //除Function_Name和IsEnable以外的字段都作为extra数据保存
                                            it.addExtraData(key, element)
                                        }
                                    }
                                }
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    fun toJsonParams(): JsonObject {
        // Gson reflects over fields, so each item's private _extraData map comes out as a nested
        // object that the loop below flattens.
        val dfsJsonObject = Gson().toJsonTree(this) as JsonObject
        val itemsJsonArray = dfsJsonObject["Items"]?.asJsonArray
        val itemCount = itemsJsonArray?.size() ?: 0
        if (itemCount > 0) {
            for (i in 0 until itemCount) {
                val itemJsonObject = itemsJsonArray!!.get(i).asJsonObject
                val extraItemJsonObject =
                    itemJsonObject["_extraData"]?.asJsonObject
                // Extra keys replace item keys of the same name, so {Function_Name:X,
                // IsEnable:true, _extraData:{Level:2}} becomes {Function_Name:X, IsEnable:true,
                // Level:2}.
                itemJsonObject.remove("_extraData")
                //把_extraData中的字段展开到item中
                extraItemJsonObject?.apply {
                    keySet().forEach {
                        itemJsonObject.add(it, get(it))
                    }
                }
            }
        }
        return dfsJsonObject
    }

    companion object CREATOR : Parcelable.Creator<DeviceFunctionSwitchData> {

        override fun createFromParcel(parcel: Parcel): DeviceFunctionSwitchData {
            return DeviceFunctionSwitchData(parcel)
        }

        override fun newArray(size: Int): Array<DeviceFunctionSwitchData?> {
           return kotlin.arrayOfNulls(size)
        }

        fun createDefault(_id : String) : DeviceFunctionSwitchData{
            val data = DeviceFunctionSwitchData(_id)
            data.Items = ArrayList()
            // Each public static final String field yields one item named by the field's value.
            // getDeclaredFields gives no guaranteed order, so the item order is not fixed.
            DeviceFunctionSwitch::class.java.declaredFields.forEach {
                if (it.type == String::class.java){
                    var mode = it.modifiers
                    if (Modifier.isPublic(mode) && Modifier.isStatic(mode) && Modifier.isFinal(mode)){
                        val fields = it.get(null) as String
                        // The match is on the constant's value, not on the field name; these four
                        // start disabled and all others start enabled.
                        val isEnable = when(fields){
                            "Key_ParentManageChildAddFriends"->{
                                false
                            }
                            "Key_AddFriends"->{
                                false
                            }
                            "Key_Call911"->{
                                false
                            }
                            "Key_WifiAutoConnect"->{
                                false
                            }
                            else -> true
                        }
                        data.Items!!.add(DeviceFunctionSwitchItem(fields,isEnable))
                    }
                }
            }
            return data
        }
    }

    /**
     * Fields are read in the order writeToParcel writes them; a null Items list written by
     * writeTypedList comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.createTypedArrayList(DeviceFunctionSwitchItem),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeTypedList(Items)
        parcel.writeString(Change)
    }

    override fun describeContents(): Int {
        return 0
    }
}
