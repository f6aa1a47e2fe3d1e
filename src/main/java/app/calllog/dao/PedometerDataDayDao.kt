/*
 * Room access for daily pedometer rows per watch serial: single or bulk inserts that replace on
 * conflict, date-range reads and deletes by serial, range or age. A row whose _id is 'Config_'
 * plus the serial sits in the same table and is read and deleted on its own.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.PedometerDataDay

@Dao
interface PedometerDataDayDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertAll(list: List<PedometerDataDay>)

  @Query("DELETE FROM PedometerDataDay")
  fun deleteAll()

  @Query("DELETE FROM PedometerDataDay WHERE SerialNumber = :serialnumber")
  fun deleteBySerial(serialnumber: String)

  /**
   * || is SQLite string concatenation, so the id is built in SQL from the serial.
   */
  @Query("SELECT * FROM PedometerDataDay WHERE _id = 'Config_'||:serialnumber")
  fun getConfig(serialnumber:String): PedometerDataDay?

  @Query("DELETE FROM PedometerDataDay WHERE _id = 'Config_'||:serialnumber")
  fun deleteConfig(serialnumber: String)

  /**
   * Both ends of the range are inclusive.
   */
  @Query("DELETE FROM PedometerDataDay WHERE SerialNumber = :serialnumber AND date >= :startTime AND date <= :endTime")
  fun deleteInRange(serialnumber: String, startTime: Long, endTime: Long)

  /**
   * Applies to every serial, unlike the serial-scoped deletes.
   */
  @Query("DELETE FROM PedometerDataDay WHERE date < :time")
  fun deleteBefore(time: Long)

  /**
   * Filters on StartStepTime rather than date.
   */
  @Query("DELETE FROM PedometerDataDay WHERE SerialNumber = :serialnumber AND StartStepTime < :time")
  fun deleteStartBefore(serialnumber: String, time: Long)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(pedometerDataDay: PedometerDataDay)

  /**
   * Inclusive at both ends, oldest date first.
   */
  @Query("SELECT * FROM PedometerDataDay WHERE Serialnumber = :serialnumber AND date >= :startTime AND date <= :endTime ORDER BY date ASC")
  fun getInRange(serialnumber: String, startTime: Long, endTime: Long): List<PedometerDataDay>
}
