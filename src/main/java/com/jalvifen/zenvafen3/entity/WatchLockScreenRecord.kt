/*
 * One lock-screen event of a watch seen by a user, stored by Room in WatchLockScreenRecord with a
 * generated _id: the watch serial, the user, how many wrong unlock tries and when.
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.calllog.dao.DateConverter
import java.util.Date

@Keep
@Entity(tableName = "WatchLockScreenRecord")
@TypeConverters(DateConverter::class)
class WatchLockScreenRecord(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var serialnumber: String = "",
    var user: String = "",
    var errorCount: Int = 0,
    var time: Date? = null
) {
    @Ignore
    constructor() : this(0, "", "", 0, null)
}
