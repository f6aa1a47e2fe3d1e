/*
 * Load callback that stores the fetched SNS entity, or null, on the captured board, replacing any
 * entity it held.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import kotlin.jvm.internal.Lambda

internal class SNSEntityAssigner(
    private val snsBoard: SNSDashBoard
) : Lambda<Unit>(1), Function1<SNSEntity?, Unit> {
    override fun invoke(entity: SNSEntity?) {
        snsBoard.snsEntity = entity
    }
}
