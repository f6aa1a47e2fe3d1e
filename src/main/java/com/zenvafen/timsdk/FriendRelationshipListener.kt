/*
 * Callback notified with state data when a friend relationship changes.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.FriendRelationshipStateData

interface FriendRelationshipListener {
    fun onFriendRelationshipChanged(stateData: FriendRelationshipStateData)
}
