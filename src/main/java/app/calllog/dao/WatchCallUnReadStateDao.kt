/*
 * Tracks which users have not yet seen watch calls. The queries expect UnReadUsers to hold names
 * bounded by '|', so LIKE '%|user|%' matches whole names only, e.g. '|amy|bo|' matches bo but not
 * b.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.WatchCallUnReadState

@Dao
interface WatchCallUnReadStateDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertAll(list: List<WatchCallUnReadState>)

  @Query("DELETE FROM WatchCallUnReadState")
  fun deleteAll()

  /**
   * The || operators splice the user into the LIKE pattern.
   */
  @Query("SELECT * FROM WatchCallUnReadState WHERE SerialNumber = :serialnumber AND UnReadUsers LIKE '%' ||'|'||:user||'|'|| '%'")
  fun getUnreadForUser(serialnumber: String, user: String): List<WatchCallUnReadState>

  @Query("SELECT * FROM WatchCallUnReadState WHERE _id = :id")
  fun getById(id: String): WatchCallUnReadState?

  @Query("DELETE FROM WatchCallUnReadState WHERE SerialNumber = :serialnumber")
  fun deleteBySerial(serialnumber: String)

  /**
   * Removes rows that no user has left unread, plus rows created at or before createTime that this
   * user has already read.
   */
  @Query("DELETE FROM WatchCallUnReadState WHERE UnReadUsers = '' OR (UnReadUsers NOT LIKE '%' ||'|'||:user||'|'|| '%' AND CreateTime <= :createTime)")
  fun deleteStale(user: String, createTime: Long)
}
