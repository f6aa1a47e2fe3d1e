/*
 * Stores a geographic point with a time and addresses in several locales, persisted by Room with
 * the addresses packed into addr as one JSON object string. localAddress is an unpersisted cache
 * that parseAddr fills from addr when first needed. addAddr updates the cache and writes it back
 * to addr, and getAddr reads from it with fallbacks. distance is also unpersisted and drives
 * compareTo for sorting.
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.zenvafen.timsdk.adjustToSystemTime
import app.calllog.dao.DateConverter
import org.json.JSONObject
import java.util.Date
import java.util.HashMap

@Keep
@Entity(tableName = "GeoLocation")
@TypeConverters(DateConverter::class)
class GeoLocation(
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0,
    var lat: Float = 0f,
    var lng: Float = 0f,
    var time: Date? = null,
    var addr: String = ""
) : Comparable<GeoLocation> {
    @Ignore
    var distance = 0f

    @Ignore
    private val localAddress: HashMap<String, String>

    @Ignore
    constructor() : this(0, 0f, 0f, null, "") {
    }

    fun addAddr(local: String, addr: String) {
        // Loads the existing addresses first so that rewriting addr keeps them. If another locale
        // already has the same text, a reference is stored instead; for example, {en: Main St}
        // plus (fr, Main St) stores fr as SameAddr + "en". time must be non-null here.
        parseAddr()
        localAddress[local] = addr
        if (localAddress.size > 1) {
            for ((key, value) in localAddress) {
                if (key != local && value == addr) {
                    localAddress[local] = SameAddr + key
                }
            }
        }
        val jo = JSONObject(localAddress)
        time!!.adjustToSystemTime()
        this.addr = jo.toString()
    }

    fun parseAddr() {
        // Parses only while the cache is empty, so once it has been filled, later calls reuse the
        // map and do not read addr again.
        if (addr!!.isNotEmpty() && localAddress.isEmpty()) {
            val jo = JSONObject(addr)
            val itr = jo.keys()
            while (itr.hasNext()) {
                val key = itr.next()
                val value = jo.getString(key)
                localAddress[key] = value
            }
        }
    }

    override fun compareTo(other: GeoLocation): Int {
        // Only the sign of the difference is returned, so distances 3.5 and 1.0 give 1 and sorting
        // puts the nearest first.
        val compare = distance - other.distance
        return if (compare == 0f) 0 else if (compare > 0) 1 else -1
    }

    //local没有地址时取其它语言的地址；以SameAddr开头的值指向与之相同的另一语言的地址
    fun getAddr(local: String, any: Boolean=false): String {
        parseAddr()
        if (localAddress.isEmpty()) {
            return ""
        }
        var result = localAddress[local]
        if (result.isNullOrEmpty()) {
            var anyResult = ""
            var lastNotEmpty = ""
            // When any is true, the first usable value is returned at once, with a marker resolved
            // to its target. Otherwise a marker's target overrides earlier values, and
            // lastNotEmpty keeps the last non-empty choice for when a later marker resolves to
            // nothing.
            for ((_, value1) in localAddress) {
                if (value1.isNotEmpty()) {
                    if (value1.startsWith(SameAddr)) {
                        anyResult = localAddress[value1.substring(SameAddr.length)] ?: ""
                        if (any) {
                            return anyResult
                        }
                    } else {
                        if (any) {
                            return value1
                        }
                        if (anyResult.isEmpty()) {
                            anyResult = value1
                        }
                        if (anyResult.isNotEmpty()) {
                            lastNotEmpty = anyResult
                        }
                    }
                }
            }
            return if (anyResult.isNotEmpty()) anyResult else lastNotEmpty
        }
        // A marker is resolved through the locale it names; if that gives nothing and any is
        // false, the first non-empty stored value is returned instead.
        if (result.startsWith(SameAddr)) {
            val res = localAddress[result.substring(SameAddr.length)] ?: ""
            if (res.isEmpty() && !any) {
                for ((_, value1) in localAddress) {
                    if (value1.isNotEmpty()) {
                        return value1
                    }
                }
            }
            result = res
        }
        return result
    }

    companion object {
        @JvmField
        val SameAddr = "[SAME_ADDR]:"
    }

    init {
        localAddress = HashMap(3)
    }
}
