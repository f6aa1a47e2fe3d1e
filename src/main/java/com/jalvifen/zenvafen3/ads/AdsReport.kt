/*
 * Room entity for the AdsReport table that records one ad playback, with its ad and item ids,
 * seconds played, click, skip and auto-end flags, language, location and whether it was submitted.
 * Dates are stored through DateConverter.
 */
package com.jalvifen.zenvafen3.ads

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.calllog.dao.DateConverter
import java.util.Date

@Keep
@Entity(tableName = "AdsReport")
@TypeConverters(DateConverter::class)
class AdsReport(
    @PrimaryKey
    var _id: String = "",
    var LoginName: String = "",

    var APP_Advertisement_id:String = "",
    var APP_Advertisement_item_id:String = "",

    var PlayTimeSecond:Int = 0,
    var CreateTime: Date? = null,

    var IsClick:Boolean = false,
    var IsSkin:Boolean = false,
    var Is_Auto_End:Boolean = false,

    var language:String = "",
    var LocationMatch_latitude:Double = 0.0,
    var LocationMatch_longitude:Double = 0.0,

    var isSubmit:Boolean = false) {

    /**
     * Room ignores this no-argument constructor and builds rows with the primary one, and this one
     * gives the same defaults.
     */
    @Ignore
    constructor() : this (_id = "",
        LoginName = "",
        APP_Advertisement_id = "",
        APP_Advertisement_item_id = "",
        PlayTimeSecond = 0,
        CreateTime = null,

        IsClick = false, // Is User Click ?
        IsSkin= false,

        Is_Auto_End = false,

        language = "",

        LocationMatch_latitude = 0.0,
        LocationMatch_longitude = 0.0,
        isSubmit = false
    )

}
