/*
 * Room cache of geolocations: inserts replace on conflict, lookups find rows near a point, and old
 * rows are dropped by time.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.GeoLocation

@Dao
interface GeoLocationDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(geoLocation: GeoLocation)

  /**
   * Matches a square box, not a circle: lat and lng must each lie within latLngOffset, e.g. offset
   * 0.01 around 10.00 accepts 9.99 to 10.01.
   */
  @Query("SELECT * FROM GeoLocation WHERE abs(lat - :lat) <= :latLngOffset AND abs(lng - :lng) <= :latLngOffset")
  fun queryNearby(lat: Float, lng: Float, latLngOffset: Float): List<GeoLocation>

  @Query("DELETE FROM GeoLocation WHERE time <= :endTime")
  fun deleteBefore(endTime: Long)
}
