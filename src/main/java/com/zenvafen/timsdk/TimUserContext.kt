/*
 * Keeps the SDK's store on the user a message arrives for: opens that user's database when none
 * is open.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDatabaseHelper

object TimUserContext {
    @JvmStatic
    fun update(userId: String?) {
        if (!userId.isNullOrEmpty() && IMDatabaseHelper.getDatabase() == null) {
            IMDatabaseHelper.initDatabase(userId)
        }
    }
}
