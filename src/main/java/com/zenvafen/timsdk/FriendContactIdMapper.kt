/*
 * A private function value that maps a Friend to its contactId.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.Friend

private val mapFriendToContactId = { f: Friend -> f.contactId }
