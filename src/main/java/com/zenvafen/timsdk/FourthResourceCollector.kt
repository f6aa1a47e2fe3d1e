/*
 * Gathers the local file paths from one page of messages and updates the paging cursor. A path
 * that differs from getMessageMediaPath is added as a single file. Otherwise its parent directory
 * is added. The cursor ends as the create time of the page's first, oldest message, or 0 for an
 * empty page.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.BaseTMessage
import java.io.File
import kotlin.jvm.internal.Ref

class FourthResourceCollector(private val criticalMsgTime: Ref.LongRef,
                              private val sessionResourceFileList: MutableSet<String>,
                              private val sessionResourceDirList: MutableSet<String>) : (List<BaseTMessage>) -> Unit {
    override fun invoke(sessionMsgList: List<BaseTMessage>) {
        sessionMsgList.forEach { msg ->
            if (!msg.localFilePath.isNullOrEmpty()) {
                // If the file store handler is null, this test is always true and every path goes
                // to the file set.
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
            // `!!` throws when the first message lacks a createTime.
            criticalMsgTime.element = sessionMsgList.first().createTime!!.time
        }
    }
}
