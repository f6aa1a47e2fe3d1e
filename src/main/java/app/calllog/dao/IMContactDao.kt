/*
 * Room access that stores IM contacts in bulk, replacing rows whose keys match, and reads them all
 * back.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.IMContact

@Dao
interface IMContactDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(imContacts: List<IMContact>)

    @Query("SELECT * FROM IMContact")
    fun getAll(): List<IMContact>

    @Query("DELETE FROM IMContact")
    fun deleteAll()
}
