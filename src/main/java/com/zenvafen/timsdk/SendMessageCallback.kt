/*
 * Finishes a chat-message send once the server replies. Code 10000 marks the message sent (state
 * 2), clears its notification for non-group chats and moves any attached local file into the
 * message's media folder. Any other code marks it failed (state 3). Either way the message is
 * saved and listeners are told it changed.
 */
package com.zenvafen.timsdk

import android.os.Looper
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import java.io.File

class SendMessageCallback(val message: TChatMessage, val callback: ResultCallback<Any>, val filePath: String?, val deleteSource: Boolean) : ResultCallback.ResultHandler<Any> {
    override fun handle(code: Int, result: Any?): Any? {
        if (code == ResponseCode.Result_OK) {
            //发送成功
            if (message !is TGroupChatMessage) {
                PushMessageHandler.getInstance().removeNotification(callback.msgId.hashCode(), message.to)
            }
            message.state = 2
            TimSdkLog.info(msg = "sendTMessage 发送成功  ${message.msgId}")
            val srcFilePath = filePath
            if (!srcFilePath.isNullOrEmpty()) {
                val srcFile = File(srcFilePath)
                val dstFile = File(TimSdk.getFileStoreHandler().getMessageMediaPath(message) + File.separator + message.getFileId())
                // If the source is already the destination, only localFilePath is set. Otherwise
                // the source is copied over any existing destination. The source is deleted when
                // deleteSource is set, or when it sits in the destination's folder.
                if (srcFilePath != dstFile.absolutePath) {
                    if (srcFile.exists()) {
                        srcFile.copyTo(dstFile, overwrite = true)
                    }
                    if (deleteSource || srcFile.parent == dstFile.parent) {
                        srcFile.delete()
                    }
                    message.localFilePath = dstFile.absolutePath
                } else {
                    message.localFilePath = srcFilePath
                }
            }
        } else {
            TimSdkLog.error(msg = "sendTMessage 发送失败  ${message.msgId}")
            message.state = 3
        }
        // The flag passed tells the save whether it runs on the main thread.
        IMDaoHelper.saveData(message, Looper.myLooper() == Looper.getMainLooper())
        TimSdk.notifyTMessageChanged(message)
        return result
    }
}
