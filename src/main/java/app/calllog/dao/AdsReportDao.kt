/*
 * Room access for ad reports: inserts replace on conflict, unsent reports come back oldest first,
 * and sent ones are purged by age.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.ads.AdsReport

@Dao
interface AdsReportDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(adsReport: AdsReport)

    @Query("SELECT * FROM AdsReport WHERE isSubmit = 0 ORDER BY CreateTime ASC")
    fun getUnsubmitted(): List<AdsReport>

    /**
     * Only submitted rows are deleted, so unsent reports survive any cutoff.
     */
    @Query("DELETE FROM AdsReport WHERE isSubmit = 1 AND CreateTime < :time")
    fun deleteSubmitted(time: Long)

    @Delete
    fun delete(reports: List<AdsReport>)
}
