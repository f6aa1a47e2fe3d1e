/*
 * Handles one page of group-session messages, splitting local paths between two sets. A path that
 * differs from getMessageMediaPath is added to the file set. Otherwise its parent directory goes
 * to the directory set. The shared cursor is then set to the create time of the page's first,
 * oldest message, or to 0 when the page is empty.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.BaseTMessage
import java.io.File
import kotlin.jvm.internal.Ref

class GroupResourceCollector(private val criticalMsgTime: Ref.LongRef,
                             private val sessionResourceFileList: MutableSet<String>,
                             private val sessionResourceDirList: MutableSet<String>) : (List<BaseTMessage>) -> Unit {
    override fun invoke(sessionMsgList: List<BaseTMessage>) {
        sessionMsgList.forEach { msg ->
            if (!msg.localFilePath.isNullOrEmpty()) {
                // With a null file store handler this test is always true, so every path goes to
                // the file set.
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
            // A null createTime on the first message makes `!!` throw.
            criticalMsgTime.element = sessionMsgList.first().createTime!!.time
        }
    }
}
