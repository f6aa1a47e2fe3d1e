/*
 * Stores and queries text messages per watch in the Room table WatchSMS, keyed by SerialNumber and
 * grouped into conversations by TelNo. Callers page through a conversation with getLatest, then
 * getBefore using the oldest CreateTime they hold, and pick up new rows with getAfter. Read state
 * is kept per user inside the ReadUsers column, which markRead, countUnread and getUnreadTelNos
 * all match with the same "|user|" LIKE pattern. A per-watch config record is stored in the same
 * table under a derived _id.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.jalvifen.zenvafen3.entity.WatchSMS

@Dao
interface WatchSmsDao {
    /**
     * A row that clashes with an existing key is replaced rather than making the whole batch fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(list : List<WatchSMS>)


    @Query("DELETE FROM WatchSMS")
    fun deleteAll()


    /**
     * Removes every message of one watch, while the other watches' rows stay.
     */
    @Query("DELETE FROM WatchSMS WHERE SerialNumber = :serialnumber")
    fun deleteBySerial(serialnumber: String)

    /**
     * The config row's _id is "Config_" followed by the serial, so serial "S1" looks up _id
     * "Config_S1".
     */
    @Query("SELECT * FROM WatchSMS WHERE _id = 'Config_'||:serialnumber")
    fun getConfig(serialnumber : String) : WatchSMS?

    @Query("DELETE FROM WatchSMS WHERE _id = 'Config_'||:serialnumber")
    fun deleteConfig(serialnumber : String)

    /**
     * Newest first, capped at limit; OFFSET 0 means it always starts from the newest row.
     */
    @Query("SELECT * FROM WatchSMS WHERE SerialNumber = :serialnumber ORDER BY CreateTime DESC LIMIT :limit OFFSET 0")
    fun getLatestBySerial(serialnumber: String,limit: Int) : List<WatchSMS>

    /**
     * Both bounds are inclusive, so rows at exactly startTime or endTime are removed too.
     */
    @Query("DELETE FROM WatchSMS WHERE SerialNumber = :serialnumber AND CreateTime >= :startTime AND CreateTime<= :endTime")
    fun deleteBetween(serialnumber: String,startTime : Long,endTime : Long)

    /**
     * Counts every row that carries this serial, including any config row that holds it.
     */
    @Query("SELECT COUNT(_id) FROM WatchSMS WHERE SerialNumber = :serialnumber")
    fun countBySerial(serialnumber: String) : Long

    @Query("DELETE FROM WatchSMS WHERE SerialNumber = :serialnumber AND TelNo = :telNo")
    fun deleteByTelNo(serialnumber: String,telNo : String)


    /**
     * Builds the conversation list with one row per TelNo, using only rows strictly older than
     * endTime, so the next page can pass the oldest CreateTime already shown.
     */
    @Query("SELECT DISTINCT TelNo,_id,SerialNumber,Type,SMS_Context,CreateTime,ReadUsers FROM WatchSMS WHERE SerialNumber = :serialnumber AND CreateTime <:endTime GROUP BY TelNo ORDER BY CreateTime DESC LIMIT :limit OFFSET 0")
    fun getDistinctBefore(serialnumber: String,endTime : Long,limit: Int) : List<WatchSMS>

    /**
     * This is the same as getDistinctBefore without the time bound, and it gives the first page of
     * the conversation list.
     */
    @Query("SELECT DISTINCT TelNo,_id,SerialNumber,Type,SMS_Context,CreateTime,ReadUsers FROM WatchSMS WHERE SerialNumber = :serialnumber GROUP BY TelNo ORDER BY CreateTime DESC LIMIT :limit OFFSET 0")
    fun getDistinctLatest(serialnumber: String, limit: Int) : List<WatchSMS>

    // ReadUsers keeps the readers as "|user|" entries; appends the user where it is missing
    @Query("UPDATE WatchSMS SET ReadUsers = REPLACE(ReadUsers,ReadUsers,ReadUsers||'|'||:user||'|') WHERE SerialNumber = :serialnumber AND TelNo = :telNo AND CreateTime >= :startTime AND ReadUsers NOT LIKE '%' ||'|'||:user||'|'|| '%'")
    fun markRead(serialnumber: String,telNo: String, user : String,startTime: Long)

    /**
     * A row whose ReadUsers is NULL makes the NOT LIKE test NULL, so that row is not counted as
     * unread.
     */
    @Query("SELECT COUNT(_id) FROM WatchSMS WHERE SerialNumber = :serialnumber AND ReadUsers NOT LIKE  '%' ||'|'||:user||'|'|| '%'")
    fun countUnread(serialnumber: String, user : String) : Long

    /**
     * The bound is strict, so passing the oldest loaded CreateTime returns the previous page
     * without repeating that message.
     */
    @Query("SELECT * FROM WatchSMS WHERE CreateTime < :criticalTime AND SerialNumber = :serialnumber AND TelNo = :telNo ORDER BY CreateTime DESC LIMIT :limit OFFSET 0")
    fun getBefore(serialnumber: String, telNo: String,criticalTime : Long,limit: Int) : List<WatchSMS>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sms : WatchSMS)

    /**
     * This uses the same unread pattern as countUnread and returns the numbers that still have
     * messages this user hasn't read.
     */
    @Query("SELECT DISTINCT TelNo FROM WatchSMS WHERE SerialNumber = :serialnumber AND ReadUsers NOT LIKE  '%' ||'|'||:user||'|'|| '%' GROUP BY TelNo")
    fun getUnreadTelNos(serialnumber: String,user: String) : List<String>

    /**
     * Oldest first and strictly newer than startTime, so these rows can be appended after the last
     * message already shown.
     */
    @Query("SELECT * FROM WatchSMS WHERE SerialNumber = :serialnumber AND TelNo = :telNo AND CreateTime >:startTime ORDER BY CreateTime ASC")
    fun getAfter(serialnumber: String, telNo: String,startTime: Long) : List<WatchSMS>

    @Query("SELECT * FROM WatchSMS WHERE SerialNumber = :serialnumber AND TelNo = :telNo ORDER BY CreateTime DESC LIMIT :limit OFFSET 0")
    fun getLatest(serialnumber: String,telNo: String,limit: Int) : List<WatchSMS>

    @Query("SELECT _id FROM WatchSMS WHERE SerialNumber = :serialnumber AND TelNo = :telNo")
    fun getIds(serialnumber: String,telNo: String) : List<String>

    @Query("SELECT COUNT(DISTINCT TelNo) FROM WatchSMS WHERE SerialNumber = :serialnumber")
    fun countContacts(serialnumber: String) : Long
}
