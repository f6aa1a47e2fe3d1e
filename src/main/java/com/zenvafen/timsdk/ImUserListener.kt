/*
 * Callback for loaded users, plus the client ids that were not resolved, and for single-user
 * changes.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.ImUser

interface ImUserListener {
    fun onUsersLoaded(imUsers: List<ImUser>, unknownUserClientIds: Set<String>)
    fun onUserChanged(imUser: ImUser)
}
