/*
 * Deferred save of one entity. The table and session id are read from Ref holders only when the
 * task runs. After a successful save, a friend also gets its state updated and a group chat also
 * has its members saved as a list. The callback then receives the save result.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.GroupChat
import kotlin.jvm.internal.Ref

internal class SaveDataCompletion(
    private val table: DaoKeys.TableSchema,
    private val entity: Any,
    private val sessionId: String,
    private val callback: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val saved = IMDatabaseHelper.saveData(
            table,
            entity,
            sessionId
        )
        if (saved) {
            when (entity) {
                is Friend -> {
                    // Friend states 1 and 3 map to state 1, and any other value maps to -1.
                    IMDaoHelper.syncFriendStateToIMContact(
                        entity.contactId,
                        if (entity.fr_State == 1.toByte() || entity.fr_State == 3.toByte()) 1 else -1
                    )
                }
                else -> {
                }
            }
        }
        if (saved) {
            when (entity) {
                is GroupChat -> {
                    // The member list is saved with false and a no-op callback, so errors from it
                    // never reach this callback.
                    val listMember = entity.Member
                    if (listMember != null && listMember.isNotEmpty()) {
                        IMDaoHelper.saveDataList(listMember,false){}
                    }
                }
                else -> {
                }
            }
        }
        // The callback reports only the main save result, never the outcome of the follow-up
        // writes.
        callback?.invoke(saved)
    }
}
