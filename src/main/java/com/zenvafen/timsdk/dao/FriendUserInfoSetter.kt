package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.ImUser
import kotlin.jvm.internal.Ref

internal class FriendUserInfoSetter(private val friend: Ref.ObjectRef<Friend?>) :
    (ImUser?) -> Unit {
    override fun invoke(user: ImUser?) {
        friend.element!!.uinfo = user
    }
}
