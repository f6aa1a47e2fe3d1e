/*
 * Which users have not yet seen one watch call, stored by Room in WatchCallUnReadState under the
 * call's _id. unReadUsers holds the names bounded by '|', e.g. "|amy|bo|". Callers load the names
 * with syncReadStateFromUnReadUsers, change them, and write them back with syncUnReadState.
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

@Keep
@Entity(tableName = "WatchCallUnReadState")
@TypeConverters(DateConverter::class)
class WatchCallUnReadState(
    @PrimaryKey var _id: String = "",
    @ColumnInfo(name = "SerialNumber")
    var serialNumber: String = "",
    @ColumnInfo(name = "UnReadUsers")
    var unReadUsers: String = "",
    @ColumnInfo(name = "CreateTime")
    var createTime: Date? = null
) {
    @Ignore
    private val users = LinkedHashSet<String>()

    @Ignore
    constructor() : this("", "", "", null)

    fun syncReadStateFromUnReadUsers() {
        users.clear()
        unReadUsers.split("|").filterTo(users) { it.isNotEmpty() }
    }

    fun addUnReadUser(user: String) {
        users.add(user)
    }

    fun markUserRead(user: String) {
        users.remove(user)
    }

    fun syncUnReadState() {
        unReadUsers = if (users.isEmpty()) "" else users.joinToString("|", "|", "|")
    }
}
