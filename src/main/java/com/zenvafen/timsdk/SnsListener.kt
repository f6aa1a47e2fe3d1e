/*
 * Base listener for SNS events whose callbacks all default to doing nothing, so subclasses
 * override only the events they need.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSNotification

abstract class SnsListener {
    /**
     * Accepts every notification unless a subclass overrides this to return false.
     */
    open fun shouldHandleNotification(snsNotification: SNSNotification): Boolean {
        return true
    }

    open fun onSyncTime(time: Long) {}

    open fun onCommentUpdated(fromUser: String, snsDashBoard: SNSDashBoard, fromMainstream: Boolean, newId: String) {}

    open fun onReplyUpdated(fromUser: String, snsDashBoard: SNSDashBoard, fromMainstream: Boolean, newId: String) {}

     open fun onCommentDeleted(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) {}

     open fun onCommentAdded(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) {}

     open fun onLikeChanged(fromUser: String, snsId: String) {}

     open fun onDashBoardUpdated(fromUser: String, snsDashBoard: SNSDashBoard) {}



}

typealias SNSCallback = SnsListener
