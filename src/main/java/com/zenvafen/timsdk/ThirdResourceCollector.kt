/*
 * Sorts the local file paths of one page of messages into two sets. A path unequal to
 * getMessageMediaPath is added to the file set. Otherwise its parent directory is added to the
 * directory set. Afterwards the shared cursor holds the create time of the page's first, oldest
 * message, or 0 if the page held no messages.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.BaseTMessage
import java.io.File
import kotlin.jvm.internal.Ref

class ThirdResourceCollector(private val criticalMsgTime: Ref.LongRef,
                             private val sessionResourceFileList: MutableSet<String>,
                             private val sessionResourceDirList: MutableSet<String>) : (List<BaseTMessage>) -> Unit {
    override fun invoke(sessionMsgList: List<BaseTMessage>) {
        sessionMsgList.forEach { msg ->
            if (!msg.localFilePath.isNullOrEmpty()) {
                // A null file store handler makes this test always true, so every path goes to the
                // file set.
                if (msg.localFilePath != TimSdk.getFileStoreHandler()?.getMessageMediaPath(msg)) {//聊天文件发生转移或重命名，需要单个删除
                    sessionResourceFileList.add(msg.localFilePath!!)
                } else {
                    val parentFile = File(msg.localFilePath!!).parent
                    sessionResourceDirList.add(parentFile)
                }
            }
        }
        // 更新临界点
        if (sessionMsgList.isEmpty()) {
            criticalMsgTime.element = 0L
        } else {
            // `!!` throws if the first message has no createTime.
            criticalMsgTime.element = sessionMsgList.first().createTime!!.time
        }
    }
}
