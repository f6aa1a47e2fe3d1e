/*
 * Groups one server area's id, name and endpoints with the chosen endpoint and refresh times.
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep

@Keep
class ServerArea constructor(
        var AreaId: Int=-1,
        var Name: String="",
        var EndPoints: List<ServerInfo> = arrayListOf()
)
{
    /**
     * Serializers that skip transient fields leave this selection out.
     */
    @Transient
    var curServerInfo: ServerInfo?=null

    var lastRefreshElapsedRealTime: Long = 0L
    var lastRefreshTime: Long = 0L
}
