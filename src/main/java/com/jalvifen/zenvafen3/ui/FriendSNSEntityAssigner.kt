/*
 * Callback used by the critical refresh that sets the loaded entity, or null, on the captured
 * board.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import kotlin.jvm.internal.Lambda

internal class FriendSNSEntityAssigner(
    private val snsBoard: SNSDashBoard
) : Lambda<Unit>(1), Function1<SNSEntity?, Unit> {
    override fun invoke(entity: SNSEntity?) {
        snsBoard.snsEntity = entity
    }
}
