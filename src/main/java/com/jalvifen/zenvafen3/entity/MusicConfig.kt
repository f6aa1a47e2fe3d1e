/*
 * Serializable music limits and switches, with a default for every field.
 */
package com.jalvifen.zenvafen3.entity

import java.io.Serializable

class MusicConfig(private var Limit_Music_Minute: Int = 120, private var Limit_Music_Volume: Int = -1, private var OnlyWifiModel: Int = 1, private var IsEnable: Boolean = true) : Serializable {
    // Bean accessors, the form the settings screen reads and writes the fields through.
    fun getLimit_Music_Minute() = Limit_Music_Minute
    fun setLimit_Music_Minute(value: Int) { Limit_Music_Minute = value }
    fun getLimit_Music_Volume() = Limit_Music_Volume
    fun setLimit_Music_Volume(value: Int) { Limit_Music_Volume = value }
    fun getOnlyWifiModel() = OnlyWifiModel
    fun setOnlyWifiModel(value: Int) { OnlyWifiModel = value }
    fun getIsEnable() = IsEnable
    fun setIsEnable(value: Boolean) { IsEnable = value }
}
