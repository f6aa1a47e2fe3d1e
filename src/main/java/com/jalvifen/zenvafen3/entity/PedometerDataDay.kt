/*
 * Stores a pedometer summary row in Room, keyed by _id, with steps, duration, calorie and dates.
 * DateConverter maps the Date properties to columns. Several properties are stored under other
 * column names, such as steps_today in Steps and DateTime_Start in StartStepTime.
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.calllog.dao.DateConverter
import java.util.Date

/**
 * pedometer data for day
 */
@Entity(tableName = "PedometerDataDay")
@TypeConverters(DateConverter::class)
@Keep
class PedometerDataDay(
        @PrimaryKey var _id: String = "",            // Data ID
        var Serialnumber: String = "",       // device ID
        @ColumnInfo(name = "Steps")
        var steps_today: Int = 0,           // step count
        @ColumnInfo(name = "Duration")
        var sport_time_today: Int = 0,
        var Calorie: Int = 0,               // calorie
        @ColumnInfo(name = "Date")
        var date: Date? = null,
        @ColumnInfo(name = "StartStepTime")
        var DateTime_Start: Date? = null,
) {
    @Ignore
    constructor() : this(
            "",
            "",
            0,
            0,
            0,
            null,
            null,
    )

}
