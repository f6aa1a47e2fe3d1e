/*
 * Forwards the unread SNS count to onSyncTime on the registered SNS callback; nothing happens if
 * none is set.
 */
package com.zenvafen.timsdk

internal object SNSNotificationCountCallback : Function1<Long, Unit> {
    override fun invoke(unreadSNSCount: Long) {
        SNSManager.getSnsCallback()?.let {
            it.onSyncTime(unreadSNSCount)
        }
    }
}
