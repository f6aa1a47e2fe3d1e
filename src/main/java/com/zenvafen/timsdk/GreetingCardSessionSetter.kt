/*
 * Callback that stores the friend it receives into a shared reference, so the caller can read that
 * value after invocation.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.entity.Friend
import kotlin.jvm.internal.Ref

internal class GreetingCardSessionSetter(
    private val sendSession: Ref.ObjectRef<TSession?>
) :
    Function1<Friend?, Unit> {
    override fun invoke(it: Friend?) {
        sendSession.element = it
    }
}
