/*
 * Handles the answer to a delete prompt for one message. On true it deletes the local file and, 60
 * ms later, removes the adapter row and keeps the session's latest message in step. On any answer
 * it closes the bubble dialog.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.BaseTMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.widgets.MessageRecyclerView
import com.xujiaji.happybubble.BubbleDialog
import java.io.File
import kotlin.jvm.internal.Ref

internal class DeleteMessageCallback(
    private val msg: BaseTMessage,
    private val activity: IMChatActivity,
    private val bubbleDialog: Ref.ObjectRef<BubbleDialog?>,
    private val adapter: IMChatMessageAdapter
) : (Boolean) -> Unit {

    override fun invoke(confirmed: Boolean) {
        Schedulers.execute {
            if (confirmed) {
                // An empty path means there is no local file to delete.
                if (msg.localFilePath.isNotEmpty())
                    File(msg.localFilePath).delete()
                // The try covers only finding the list and posting; the delayed block runs later,
                // outside it.
                try {
                    activity.findViewById<MessageRecyclerView>(R.id.mRecyclerView).postDelayed({
                        adapter.run {
                            removeAt(adapter.data.indexOf(msg))
                        }
                        DebugLog.w(activity.tag, "setMessageFunctions delete $msg")
                        val session = IMChatActivity.getSession(activity)
                        // If the removed message was the session's latest, the last remaining row
                        // takes its place, or null when the list is now empty.
                        if (session?.latestNewMessage?.msgId == msg.msgId)
                            IMChatActivity.getSession(activity)?.latestNewMessage =
                                adapter.getItemOrNull(adapter.itemCount - 1)
                    }, 60L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            bubbleDialog.element?.dismiss()
        }
    }
}
