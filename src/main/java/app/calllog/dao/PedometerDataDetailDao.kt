/*
 * Room access for detailed pedometer rows per watch serial: bulk inserts that replace on conflict,
 * inclusive date-range reads in ascending date order, a per-serial count, and deletes that clear
 * everything, one serial, an inclusive range or rows older than a time.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.PedometerDataDetail

@Dao
interface PedometerDataDetailDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertAll(list: List<PedometerDataDetail>)

  @Query("DELETE FROM PedometerDataDetail")
  fun deleteAll()

  @Query("DELETE FROM PedometerDataDetail WHERE SerialNumber = :serialnumber")
  fun deleteBySerial(serialnumber: String)

  @Query("SELECT * FROM PedometerDataDetail WHERE SerialNumber = :serialnumber AND date >= :startTime AND date <= :endTime ORDER BY date ASC")
  fun getInRange(serialnumber: String, startTime: Long, endTime: Long): List<PedometerDataDetail>

  /**
   * COUNT(_id) counts only rows whose _id is not null.
   */
  @Query("SELECT COUNT(_id) FROM PedometerDataDetail WHERE SerialNumber = :serialnumber")
  fun countBySerial(serialnumber: String): Long

  @Query("DELETE FROM PedometerDataDetail WHERE SerialNumber = :serialnumber AND date >= :startTime AND date <= :endTime")
  fun deleteInRange(serialnumber: String, startTime: Long, endTime: Long)

  /**
   * Strictly older, across all serials; deleteBeforeTime does the same for one serial.
   */
  @Query("DELETE FROM PedometerDataDetail WHERE date < :time")
  fun deleteBefore(time: Long)

  @Query("DELETE FROM PedometerDataDetail WHERE SerialNumber = :serialnumber AND date < :time")
  fun deleteBeforeTime(serialnumber: String, time: Long)
}
