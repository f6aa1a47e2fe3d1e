/*
 * Stores pedometer step rows in Room, keyed by _id, with DateConverter mapping the date property
 * to the Date column.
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
 *pedometer detail data for day
 */
@Entity(tableName = "PedometerDataDetail")
@Keep
@TypeConverters(DateConverter::class)
class PedometerDataDetail(
        @PrimaryKey var _id: String = "",            // Data ID
        var Serialnumber: String = "",       // device ID
        var Steps: Int = 0,                 // step count
        @ColumnInfo(name = "Date")
        var date: Date? = null,
) {
    @Ignore
    constructor() : this(
            "",
            "",
            0,
            null,
    )

}
