/*
 * A RequestCallback typed for GroupChat results that adds no behaviour of its own.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.GroupChat

internal class GroupChatCallback : RequestCallback<GroupChat>()
