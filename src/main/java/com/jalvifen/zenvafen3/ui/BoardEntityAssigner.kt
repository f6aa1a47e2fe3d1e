/*
 * Callback that stores a looked-up SNSEntity, or null, on the given dashboard board.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity

private class BoardEntityAssigner(private val snsBoard: SNSDashBoard) : (SNSEntity?) -> Unit {

    override fun invoke(entity: SNSEntity?) {
        snsBoard.snsEntity = entity
    }
}
