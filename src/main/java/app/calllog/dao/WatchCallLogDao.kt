/*
 * Room access for watch call logs per serial: inserts that replace on conflict, newest-first
 * paging, inclusive range deletes, a count and a single-row delete. A row with _id 'Config_' plus
 * the serial is stored alongside the logs and handled by getConfig and deleteConfig.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.WatchCallLog

@Dao
interface WatchCallLogDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertAll(list: List<WatchCallLog>)

  @Query("DELETE FROM WatchCallLog")
  fun deleteAll()

  @Query("DELETE FROM WatchCallLog WHERE SerialNumber = :serialnumber")
  fun deleteBySerial(serialnumber: String)

  @Query("SELECT * FROM WatchCallLog WHERE _id = 'Config_'||:serialnumber")
  fun getConfig(serialnumber:String): WatchCallLog?

  @Query("DELETE FROM WatchCallLog WHERE _id = 'Config_'||:serialnumber")
  fun deleteConfig(serialnumber: String)

  /**
   * Returns the newest limit rows by CreateTime; OFFSET 0 starts at the first.
   */
  @Query("SELECT * FROM WatchCallLog WHERE SerialNumber = :serialnumber ORDER BY CreateTime DESC LIMIT :limit OFFSET 0")
  fun getRecent(serialnumber: String, limit: Int): List<WatchCallLog>

  /**
   * Both ends of the range are inclusive.
   */
  @Query("DELETE FROM WatchCallLog WHERE SerialNumber = :serialnumber AND CreateTime >= :startTime AND CreateTime<= :endTime")
  fun deleteInRange(serialnumber: String, startTime: Long, endTime: Long)

  @Query("SELECT COUNT(_id) FROM WatchCallLog WHERE SerialNumber = :serialnumber")
  fun countBySerial(serialnumber: String): Long

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(watchCallLog: WatchCallLog)

  /**
   * Pages backwards: passing the CreateTime of the oldest row already shown returns the next older
   * page, and the strict < excludes rows at exactly that time.
   */
  @Query("SELECT * FROM WatchCallLog WHERE CreateTime < :criticalTime AND SerialNumber = :serialnumber ORDER BY CreateTime DESC LIMIT :limit OFFSET 0")
  fun getRecentBefore(serialnumber: String, criticalTime: Long, limit: Int): List<WatchCallLog>

  /**
   * Room matches the row by the entity's primary key.
   */
  @Delete
  fun delete(watchCallLog: WatchCallLog)
}
