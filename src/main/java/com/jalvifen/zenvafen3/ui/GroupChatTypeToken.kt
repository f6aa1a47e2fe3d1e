/*
 * A concrete RequestCallback subclass with its type argument fixed to GroupChat.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.entity.GroupChat

class GroupChatTypeToken : RequestCallback<GroupChat>() {}
