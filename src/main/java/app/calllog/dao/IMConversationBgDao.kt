/*
 * Room access for per-conversation backgrounds keyed by account and targetId; an insert replaces
 * any matching row.
 */
package app.calllog.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvifen.zenvafen3.entity.IMConversationBg

@Dao
interface IMConversationBgDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bg: IMConversationBg)

    /**
     * Returns null when no row has both values.
     */
    @Query("select * from IMConversationBg where account = :account and targetId = :targetId")
    fun find(account: String, targetId: String): IMConversationBg?
}
