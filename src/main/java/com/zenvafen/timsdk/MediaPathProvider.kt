/*
 * Builds storage directories under /sdcard/TimSdk for media files, chosen by message type.
 * getSnsMediaPath nests them under SNS and TimSdk's current user id, while getMessageMediaPath
 * nests them under the message's sessionId. Both return an empty string for types that have no
 * folder. The methods are open so that a subclass can return other locations.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TMessageType
import java.io.File

interface MediaPathProvider {
    open fun getSnsMediaPath(mediaType: TMessageType): String {
        val snsClientId = TimSdk.getCurUserId()
        // With no current user this logs an error and returns an empty string, so callers get ""
        // rather than a path.
        return if (snsClientId.isNullOrEmpty()) {
            TimSdkLog.error(msg = "curUserId不存在 getSNSFileStorePath为空!!!")
            ""
        } else {
            // SNS文件本地存储的地址
            when (mediaType) {
                TMessageType.Voice -> {
                    "/sdcard/TimSdk/SNS/" + snsClientId + "/Voices"
                }
                TMessageType.Picture -> {
                    "/sdcard/TimSdk/SNS/" + snsClientId + "/Pictures"
                }
                TMessageType.Video -> {
                    "/sdcard/TimSdk/SNS/" + snsClientId + "/Videos"
                }
                else -> {
                    ""
                }
            }
        }
    }

    open fun getMessageMediaPath(msg: BaseTMessage): String {
        return when (msg.type) {
            // Internal_Image shares the Files folder with File. For sessionId abc, a Picture gives
            // /sdcard/TimSdk/abc/Pictures when File.separator is /.
            TMessageType.Internal_Image -> {
                "/sdcard/TimSdk/" + msg.sessionId + "${File.separator}Files"
            }
            TMessageType.Voice -> {
                "/sdcard/TimSdk/" + msg.sessionId + "${File.separator}Voices"
            }
            TMessageType.Picture -> {
                "/sdcard/TimSdk/" + msg.sessionId + "${File.separator}Pictures"
            }
            TMessageType.Video -> {
                "/sdcard/TimSdk/" + msg.sessionId + "${File.separator}Videos"
            }
            TMessageType.File -> {
                "/sdcard/TimSdk/" + msg.sessionId + "${File.separator}Files"
            }
            else -> {
                ""
            }
        }
    }

    // The folder names callers use: a type's SNS media folder, a message's own folder.

    fun getMediaDirPath(mediaType: TMessageType): String = getSnsMediaPath(mediaType)

    fun getMediaDir(mediaType: TMessageType): String = getSnsMediaPath(mediaType)

    fun getDir(mediaType: TMessageType): String = getSnsMediaPath(mediaType)

    fun getFilePath(mediaType: TMessageType): String = getSnsMediaPath(mediaType)

    fun filePath(mediaType: TMessageType): String = getSnsMediaPath(mediaType)

    fun getMessageDir(msg: BaseTMessage): String = getMessageMediaPath(msg)

    fun getResourceDir(msg: BaseTMessage): String = getMessageMediaPath(msg)
}
