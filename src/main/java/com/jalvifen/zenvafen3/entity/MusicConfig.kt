/*
 * Serializable music limits and switches, with a default for every field.
 */
package com.jalvifen.zenvafen3.entity

import java.io.Serializable

class MusicConfig(var Limit_Music_Minute: Int = 120, var Limit_Music_Volume: Int = -1, var OnlyWifiModel: Int = 1, var IsEnable: Boolean = true) : Serializable
