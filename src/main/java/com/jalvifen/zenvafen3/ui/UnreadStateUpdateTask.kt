/*
 * Task that reads its first argument as a list of unread call states and passes it to
 * WatchDataSyncManager.markCallLogsRead.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.business.WatchDataSyncManager
import com.jalvifen.zenvafen3.entity.WatchCallUnReadState
import com.jalvifen.zenvafen3.utils.RunnableTask

class UnreadStateUpdateTask(p: Array<Any?>) : RunnableTask(p) {
    override fun execute() {
        @Suppress("UNCHECKED_CAST")
        val states = getArgs()[0] as List<WatchCallUnReadState>
        WatchDataSyncManager.markCallLogsRead(states)
    }
}
