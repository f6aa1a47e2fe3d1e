/*
 * Handles one page of friend-session messages and moves the shared paging cursor. A message whose
 * local path differs from getMessageMediaPath is added to the file set. Otherwise the parent
 * directory of its path is added to the directory set. Then the cursor becomes the create time of
 * the page's first, oldest message, or 0 on an empty page.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.BaseTMessage
import java.io.File
import kotlin.jvm.internal.Ref

class FriendResourceCollector(private val criticalMsgTime: Ref.LongRef,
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
            // The first message's createTime must be non-null, or `!!` throws.
            criticalMsgTime.element = sessionMsgList.first().createTime!!.time
        }
    }
}
