/*
 * Room access for watch lock-screen records: inserts replace on conflict, reads come newest first
 * by serial and user or by user across serials, and deletes clear all rows, one serial, or one
 * serial's rows by age.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.WatchLockScreenRecord

@Dao
interface WatchLockScreenRecordDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(record: WatchLockScreenRecord)

  @Query("DELETE FROM WatchLockScreenRecord")
  fun deleteAll()

  @Query("SELECT * FROM WatchLockScreenRecord WHERE serialnumber = :serialnumber AND user = :user ORDER BY time DESC")
  fun getRecords(serialnumber: String, user: String): List<WatchLockScreenRecord>

  @Query("DELETE FROM WatchLockScreenRecord WHERE serialnumber = :serialnumber")
  fun deleteBySerial(serialnumber: String)

  /**
   * Strict: rows at exactly time are kept.
   */
  @Query("DELETE FROM WatchLockScreenRecord WHERE serialnumber = :serialnumber AND time < :time")
  fun deleteBeforeTime(serialnumber: String, time: Long)

  /**
   * Inclusive: rows at exactly time are removed too.
   */
  @Query("DELETE FROM WatchLockScreenRecord WHERE serialnumber = :serialnumber AND time <= :time")
  fun deleteUpToTime(serialnumber: String, time: Long)

  /**
   * Spans every serial for this user.
   */
  @Query("SELECT * FROM WatchLockScreenRecord WHERE user = :user ORDER BY time DESC")
  fun query(user: String): List<WatchLockScreenRecord>

  @Query("UPDATE WatchLockScreenRecord SET time = :time WHERE serialnumber = :serialnumber")
  fun updateLockTime(serialnumber: String, time: Long)
}
